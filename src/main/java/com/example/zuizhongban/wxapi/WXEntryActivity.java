/*
 * Receives the WeChat SDK's answers to login authorisation requests and finishes the login.
 * onCreate hands the launching Intent to the SDK's IWXAPI, which calls onReq or onResp, and then
 * the Activity closes without showing anything. onResp posts a successful SendAuth response on
 * EventBus and shows a toast for every other case. The static logIn sends the resulting code to a
 * given URL, then stores the returned user and brings MainTabActivity to the front.
 */
package com.example.zuizhongban.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.example.zuizhongban.Constants;
import com.example.zuizhongban.MyApplication;
import com.example.zuizhongban.activity.MainTabActivity;
import com.example.zuizhongban.bean.UserDetaiBean;
import com.example.zuizhongban.util.StringUtil;
import com.example.zuizhongban.util.Toast;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.callback.SimpleCallBack;
import com.zhouyou.http.exception.ApiException;

import org.greenrobot.eventbus.EventBus;

/**
 * The WeChat SDK's fixed entry: WeChat answers the login screens' SendAuth.Req here. An authorised answer goes
 * (EventBus) to the login screen that is open, which asked; a cancelled or refused one is told and nothing else.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish() comes right after handing over the intent, so this Activity never stays on
        // screen.
        WXAPIFactory.createWXAPI(this, Constants.APP_ID, true).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Both conditions are needed to post; an ERR_OK response that is not a SendAuth.Resp gets
        // the "微信授权失败" toast.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            // post is not sticky, so only subscribers registered at this moment receive the
            // response.
            EventBus.getDefault().post(resp);
        } else {
            Toast.makeText(this, resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? "已取消微信登录" : "微信授权失败", Toast.LENGTH_SHORT).show();
        }
    }

    /** Exchanges WeChat's code at the screen's login URL; the user is stored and the main screen replaces the login. */
    public static void logIn(Activity screen, String url, String code) {
        // timeStamp(true) asks EasyHttp to add a timestamp to the request next to the code.
        EasyHttp.post(url)
                .params("code", code)
                .timeStamp(true)
                .execute(new SimpleCallBack<String>() {
                    @Override
                    public void onError(ApiException e) {
                        Toast.makeText(screen, "登录失败，请检查网络连接", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(String s) {
                        UserDetaiBean user = StringUtil.isEmpty(s) ? null : new Gson().fromJson(s, UserDetaiBean.class);
                        // Rejects an empty body, a missing user, an id of zero or less, or a
                        // session that MyApplication.isSessionCurrent does not accept for this
                        // authon and id.
                        if (user == null || user.id <= 0 || !MyApplication.isSessionCurrent(user.authon, user.id)) {
                            Toast.makeText(screen, "登录失败", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        user.login_type = "wechat";
                        // The user is set in memory before saveUserDataToLocal runs, and the main
                        // screen starts only after both.
                        MyApplication.mUserData = user;
                        MyApplication.saveUserDataToLocal(screen);
                        Intent intent = new Intent(screen, MainTabActivity.class);
                        // If MainTabActivity is already in the task, CLEAR_TOP removes the screens
                        // above it and SINGLE_TOP hands the intent to that instance instead of
                        // creating a new one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        screen.startActivity(intent);
                        Toast.makeText(screen, "登录成功", Toast.LENGTH_SHORT).show();
                        screen.finish();
                    }
                });
    }
}

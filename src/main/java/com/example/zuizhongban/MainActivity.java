/*
 * Runs the login screen, which offers three routes: account and password, WeChat authorisation,
 * and a switch to SMS login. Account and WeChat login are blocked until the agreement checkbox is
 * ticked. requestLogin posts the credentials with device details and validates the reply. It
 * stores the user in MyApplication.mUserData and in shared preferences under "user", then opens
 * MainTabActivity and closes itself. startWechatLogin sends an authorisation request, and the
 * answer arrives later as an EventBus event, so the activity registers in onCreate and unregisters
 * in onDestroy. A result with request code 123 and result code 666 also calls requestLogin with
 * the returned name and pwd.
 */
package com.example.zuizhongban;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.zuizhongban.activity.MainTabActivity;
import com.example.zuizhongban.activity.SmsLoginActivity;
import com.example.zuizhongban.bean.UserDetaiBean;
import com.example.zuizhongban.util.DeviceInfoUtil;
import com.example.zuizhongban.util.SharePreferenceUtils;
import com.example.zuizhongban.util.SingleLineInputs;
import com.example.zuizhongban.util.StringUtil;
import com.example.zuizhongban.util.ThemeSystemBars;
import com.example.zuizhongban.util.ThemeWebView;
import com.example.zuizhongban.util.Toast;
import com.example.zuizhongban.wxapi.WXEntryActivity;
import com.google.gson.Gson;
import com.gyf.barlibrary.ImmersionBar;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.callback.SimpleCallBack;
import com.zhouyou.http.exception.ApiException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    private IWXAPI wxApi;
    private static final String WECHAT_LOGIN_URL = "http://203.0.113.10:9081/wechatLogin";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        SingleLineInputs.bind(this, R.id.et_account, R.id.et_password);
        ImmersionBar.with(this).init();
        ThemeSystemBars.apply(this);

        // 初始化微信API
        initWechatAPI();
        // Registered before any WeChat request can be sent, so the reply event always finds a
        // subscriber while this screen lives.
        EventBus.getDefault().register(this);

        EditText account = findViewById(R.id.et_account);
        EditText password = findViewById(R.id.et_password);
        TextView login_btn = findViewById(R.id.btn_Login);
        CheckBox cb = findViewById(R.id.cb);
        TextView tvUserAgreement = findViewById(R.id.tv_xy);
        TextView tvPrivacyPolicy = findViewById(R.id.tv_xy1);
        TextView tvSmsLogin = findViewById(R.id.tv_msg);

        LinearLayout btnWechatLogin = findViewById(R.id.btn_wechat_login);
        btnWechatLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox gates this route and the account login alike; the SMS link and the
                // document dialogs are not gated.
                if (!cb.isChecked()) {
                    Toast.makeText(MainActivity.this, "请先同意用户协议", Toast.LENGTH_SHORT).show();
                    return;
                }
                startWechatLogin();
            }
        });

        tvSmsLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CLEAR_TOP with SINGLE_TOP reuses an SmsLoginActivity already in the task instead
                // of stacking another, and finish() drops this screen.
                Intent it = new Intent(MainActivity.this, SmsLoginActivity.class);
                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(it);
                finish();
            }
        });

        login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!cb.isChecked()) {
                    Toast.makeText(MainActivity.this, "请先同意用户协议", Toast.LENGTH_SHORT).show();
                    return;
                }

                Map<String, Object> map = new HashMap<>();
                map.put("name", account.getText().toString());
                map.put("pwd", password.getText().toString());
                // The raw field text is sent untrimmed and possibly empty; the server's reply
                // decides the outcome.
                requestLogin(account.getText().toString(), password.getText().toString());
            }
        });

        tvUserAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View childView = LayoutInflater.from(MainActivity.this).inflate(R.layout.dialog_xy, null);
                WebView web = childView.findViewById(R.id.web);
                TextView tv_cancel = childView.findViewById(R.id.tv_cancel);
                TextView tv_confirm = childView.findViewById(R.id.tv_confirm);

                // JavaScript is enabled before loadUrl so the page runs its scripts on the first
                // load.
                web.getSettings().setJavaScriptEnabled(true);
                ThemeWebView.configure(web);
                web.loadUrl("http://203.0.113.10:3001/user-agreement.html");

                // The dialog is rebuilt on every tap, centred, full width and as tall as its
                // content; touching outside does not close it, so a button or Back dismisses it.
                final Dialog dialog = new Dialog(MainActivity.this, R.style.ActionSheetDialogStyle);
                Window window = dialog.getWindow();
                window.setContentView(childView);
                window.setGravity(Gravity.CENTER);
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                window.setWindowAnimations(R.style.dialogAnim);
                dialog.setCanceledOnTouchOutside(false);

                tv_cancel.setOnClickListener(view -> dialog.dismiss());
                // Confirming the user agreement only closes the dialog; unlike the privacy dialog,
                // it records nothing.
                tv_confirm.setOnClickListener(view -> dialog.dismiss());
                dialog.show();
            }
        });

        tvPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View childView = LayoutInflater.from(MainActivity.this).inflate(R.layout.dialog_xy, null);
                WebView web = childView.findViewById(R.id.web);
                TextView tv_cancel = childView.findViewById(R.id.tv_cancel);
                TextView tv_confirm = childView.findViewById(R.id.tv_confirm);

                web.getSettings().setJavaScriptEnabled(true);
                ThemeWebView.configure(web);
                web.loadUrl("http://203.0.113.10/ChangeVoicePrivacy.html");

                final Dialog dialog = new Dialog(MainActivity.this, R.style.ActionSheetDialogStyle);
                Window window = dialog.getWindow();
                window.setContentView(childView);
                window.setGravity(Gravity.CENTER);
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                window.setWindowAnimations(R.style.dialogAnim);
                dialog.setCanceledOnTouchOutside(false);

                tv_cancel.setOnClickListener(view -> dialog.dismiss());
                // Only this confirm button records consent, through
                // MyApplication.grantPrivacyConsent; cancel just closes.
                tv_confirm.setOnClickListener(view -> {
                    dialog.dismiss();
                    ((MyApplication) getApplication()).grantPrivacyConsent();
                });
                dialog.show();
            }
        });

        findViewById(R.id.tv_msg).setOnClickListener(v -> {
            Intent it = new Intent(MainActivity.this, SmsLoginActivity.class);
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(it);
            finish();
        });
    }

    private void initWechatAPI() {
        // The third argument makes the SDK check the app signature; registerApp must run before
        // sendReq so that requests go out under Constants.APP_ID.
        wxApi = WXAPIFactory.createWXAPI(this, Constants.APP_ID, true);
        wxApi.registerApp(Constants.APP_ID);
        Log.d("WechatLogin", "微信API初始化成功，AppID: " + Constants.APP_ID);
    }

    private void startWechatLogin() {
        // Without the WeChat client installed, no request is sent and only a toast is shown.
        if (!wxApi.isWXAppInstalled()) {
            Toast.makeText(this, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
            return;
        }

        SendAuth.Req req = new SendAuth.Req();
        // snsapi_userinfo asks for access to the user's profile; state carries the current
        // millisecond time, so each request gets its own tag, which the reply echoes back.
        req.scope = "snsapi_userinfo";
        req.state = "wechat_login_" + System.currentTimeMillis();

        // false means the SDK could not hand the request over; true only means it was dispatched,
        // and the answer comes later through onWechatAuth.
        boolean result = wxApi.sendReq(req);
        if (result) {
            Log.d("WechatLogin", "微信授权请求发送成功");
        } else {
            Log.e("WechatLogin", "微信授权请求发送失败");
            Toast.makeText(this, "微信授权请求发送失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void requestLogin(String name, String pwd) {
        // Device details are logged, then sent alongside the credentials as form parameters.
        DeviceInfoUtil.logDeviceInfo();

        EasyHttp.post("https://203.0.113.20:6604/login")
                .params("name", name)
                .params("pwd", pwd)
                .params("device_brand", DeviceInfoUtil.getDeviceBrand())
                .params("device_model", DeviceInfoUtil.getDeviceModel())
                .params("device_android_version", DeviceInfoUtil.getAndroidVersion())
                .params("device_api_level", String.valueOf(DeviceInfoUtil.getApiLevel()))
                .params("device_fingerprint", DeviceInfoUtil.getDeviceFingerprint())
                .timeStamp(true)
                .execute(new SimpleCallBack<String>() {
                    @Override
                    public void onError(ApiException e) {
                        Log.e("MainActivity", "登录失败: " + e.getMessage());
                        Toast.makeText(MainActivity.this, "登录失败，请检查网络连接", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(String s) {
                        try {
                            // An empty body counts as a failed login.
                            if (StringUtil.isEmpty(s)) {
                                Toast.makeText(MainActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            UserDetaiBean userBean = new Gson().fromJson(s, UserDetaiBean.class);
                            // A reply is accepted only if it parses, has a positive id, and
                            // MyApplication.isSessionCurrent approves its authon for that id; e.g.
                            // id 0, or an authon that is rejected, both end in the failure toast.
                            if (userBean == null || userBean.id <= 0 || !MyApplication.isSessionCurrent(userBean.authon, userBean.id)) {
                                Log.e("LoginType", "[登录方式] 账号密码登录失败: userBean解析为null");
                                Toast.makeText(MainActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                            } else {
                                Log.d("LoginType", "[登录方式] 解析后的用户数据: id=" + userBean.id + ", name=" + userBean.name);

                                // A missing or empty name from the server falls back to the
                                // account the user typed, so the stored user still carries a name.
                                if (userBean.name == null || userBean.name.isEmpty()) {
                                    Log.d("LoginType", "[登录方式] 服务器返回的name为空，使用用户输入的账号: " + name);
                                    userBean.name = name;
                                }

                                // login_type records the route taken, here account, and is stored
                                // with the rest of the user.
                                userBean.login_type = "account";
                                Log.d("LoginType", "[登录方式] 账号密码登录成功，设置login_type=account, 账号=" + userBean.name + ", 用户ID=" + userBean.id);
                                // The in-memory copy and the persisted JSON under the "user" key
                                // are both written before the next screen starts.
                                MyApplication.mUserData = userBean;
                                SharePreferenceUtils.put(MainActivity.this, "user", new Gson().toJson(userBean));

                                Intent intent = new Intent(MainActivity.this, MainTabActivity.class);
                                // MainTabActivity is brought forward rather than duplicated if it
                                // is already in the task, and finish() removes the login screen
                                // from the back stack.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                                Toast.makeText(MainActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        } catch (Exception e) {
                            // Any exception, such as malformed JSON from Gson, ends in the generic
                            // failure toast instead of a crash.
                            Log.e("http", e.toString());
                            Toast.makeText(MainActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs only when both codes match; data is then read without a null check, so the
        // returning screen must supply the name and pwd extras.
        if (requestCode == 123 && resultCode == 666) {
            String name = data.getStringExtra("name");
            String pwd = data.getStringExtra("pwd");
            requestLogin(name, pwd);
        }
    }

    /** WeChat's authorised answer (WXEntryActivity): the code is exchanged at this screen's WECHAT_LOGIN_URL. */
    @Subscribe
    public void onWechatAuth(SendAuth.Resp resp) {
        // Without a threadMode, EventBus calls this on the thread that posted the response; the
        // code is passed on as received.
        WXEntryActivity.logIn(this, WECHAT_LOGIN_URL, resp.code);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops the bus from holding or calling this instance
        // once it is destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}

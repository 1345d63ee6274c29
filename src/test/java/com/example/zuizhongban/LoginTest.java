/*
 * Exercises the three login routes (account and password, SMS code, WeChat) against the shared
 * stub server, plus the agreement and privacy dialogs and MyApplication's session-token check.
 * Each successful route ends in assertLoggedIn, which checks the in-memory user, the JSON copy
 * under the "user" preference, the started MainTabActivity and the success toast. setUp clears
 * MyApplication.mUserData so each test starts logged out, and a null user after a failed attempt
 * means nothing was set.
 */
package com.example.zuizhongban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.example.zuizhongban.activity.MainTabActivity;
import com.example.zuizhongban.activity.SmsLoginActivity;
import com.example.zuizhongban.bean.UserDetaiBean;
import com.example.zuizhongban.stubserver.StubServer;
import com.example.zuizhongban.util.SharePreferenceUtils;
import com.example.zuizhongban.wxapi.WXEntryActivity;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final StubServer server = TestServer.get();

    @Before
    public void setUp() {
        MyApplication.mUserData = null;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The user is in memory and under the "user" key, and the main screen opens in place of the login. */
    private static void assertLoggedIn(Activity login, String name) {
        assertEquals(name, MyApplication.mUserData.name);
        // Reads the stored copy back through Gson and matches it to the in-memory user by id.
        UserDetaiBean stored = new Gson().fromJson((String) SharePreferenceUtils.get(login, "user", ""), UserDetaiBean.class);
        assertEquals(MyApplication.mUserData.id, stored.id);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accountLoginNeedsTheAgreementRefusesAWrongPasswordAndStoresTheUser() {
        // The account screen is reached from the SMS login screen's account link and built from
        // the intent that link started.
        SmsLoginActivity sms = Robolectric.buildActivity(SmsLoginActivity.class).setup().get();
        sms.findViewById(R.id.tv_account_login).performClick();
        MainActivity login = Robolectric.buildActivity(MainActivity.class, shadowOf(sms).getNextStartedActivity()).setup().get();
        type(login, R.id.et_account, "test");
        type(login, R.id.et_password, "654321");
        // Without the agreement checkbox ticked, the click is refused at once with a toast.
        login.findViewById(R.id.btn_Login).performClick();
        assertEquals("请先同意用户协议", ShadowToast.getTextOfLatestToast());

        login.findViewById(R.id.cb).performClick();
        login.findViewById(R.id.btn_Login).performClick();
        // The stub server accepts test only with 123456, so 654321 fails; the screen must stay
        // open and no user be set.
        TestServer.waitUntil(() -> "登录失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertNull(MyApplication.mUserData);

        type(login, R.id.et_password, "123456");
        login.findViewById(R.id.btn_Login).performClick();
        TestServer.waitUntil(login::isFinishing);
        assertLoggedIn(login, "test");
        assertEquals("account", MyApplication.mUserData.login_type);
    }

    @Test
    public void smsLoginChecksThePhoneCountsDownAndLogsInWithTheInboxCode() {
        SmsLoginActivity login = Robolectric.buildActivity(SmsLoginActivity.class).setup().get();
        TextView getCode = login.findViewById(R.id.tv_get_code);
        // Seven digits are rejected; the valid number below has eleven.
        type(login, R.id.et_phone, "1390000");
        getCode.performClick();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());

        String phone = "13900000001";
        type(login, R.id.et_phone, phone);
        getCode.performClick();
        // The request answers later, so the test waits for the button to disable before checking
        // the countdown label.
        TestServer.waitUntil(() -> !getCode.isEnabled());
        assertEquals("60秒后重试", getCode.getText().toString());
        // Sixty seconds of looper time run the whole countdown, after which the button is enabled
        // and relabelled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(getCode.isEnabled());
        assertEquals("获取验证码", getCode.getText().toString());

        // The stub server's inbox holds the code it sent to this number.
        String code = server.smsInbox(phone);
        type(login, R.id.et_code, code);
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("请先同意用户协议", ShadowToast.getTextOfLatestToast());
        login.findViewById(R.id.cb).performClick();

        // Builds a wrong code differing only in the first digit: a code starting with 9 gets 0,
        // any other gets 9, so 482913 becomes 982913 and 912345 becomes 012345.
        type(login, R.id.et_code, (code.charAt(0) == '9' ? "0" : "9") + code.substring(1));
        login.findViewById(R.id.btn_login).performClick();
        TestServer.waitUntil(() -> "登录失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertNull(MyApplication.mUserData);

        type(login, R.id.et_code, code);
        login.findViewById(R.id.btn_login).performClick();
        type(login, R.id.et_phone, "13900000000"); // edited before the answer: the session keeps the sent number
        TestServer.waitUntil(login::isFinishing);
        assertLoggedIn(login, phone);
        assertEquals("mobile", MyApplication.mUserData.login_type);
    }

    /** The test stands in for WeChat: its answer reaches WXEntryActivity as the WeChat SDK sends it. */
    private static void answerFromWechat(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.bundle = bundle;
        MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
        // MMessageActV2.send starts an activity through the application, so the intent is read
        // from the application's shadow, checked to target WXEntryActivity, then used to build
        // that activity, which handles the response during setup.
        Intent delivered = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), delivered.getComponent().getClassName());
        Robolectric.buildActivity(WXEntryActivity.class, delivered).setup();
    }

    @Test
    public void wechatAnswerLogsInOnlyWhenAuthorised() {
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        login.findViewById(R.id.cb).performClick();
        answerFromWechat(BaseResp.ErrCode.ERR_USER_CANCEL, null);
        assertEquals("已取消微信登录", ShadowToast.getTextOfLatestToast());
        assertNull(MyApplication.mUserData);
        assertFalse(login.isFinishing());

        answerFromWechat(BaseResp.ErrCode.ERR_OK, "wechat-code-1");
        TestServer.waitUntil(login::isFinishing);
        // The name is taken from the user just set, so this call really checks the stored copy,
        // the next activity and the toast.
        assertLoggedIn(login, MyApplication.mUserData.name);
        // The login type is read from the stored JSON rather than memory, so the persisted copy
        // must record the WeChat route.
        assertEquals("wechat", new Gson().fromJson((String) SharePreferenceUtils.get(login, "user", ""), UserDetaiBean.class).login_type);
    }

    @Test
    public void wechatAnswersAndTheAgreementAndPrivacyDialogsOpenOnBothLoginScreens() {
        // Both screens share the same view ids, so one loop body covers each.
        for (Class<? extends Activity> screen : java.util.List.of(MainActivity.class, SmsLoginActivity.class)) {
            Activity login = Robolectric.buildActivity(screen).setup().get();
            MyApplication app = (MyApplication) login.getApplication();
            // Removed first so the final assert shows that only confirming the privacy dialog sets
            // it.
            SharePreferenceUtils.remove(app, "privacy_agreed");
            login.findViewById(R.id.btn_wechat_login).performClick();
            assertEquals("请先同意用户协议", ShadowToast.getTextOfLatestToast());
            login.findViewById(R.id.cb).performClick();
            login.findViewById(R.id.btn_wechat_login).performClick();
            // With the agreement ticked the click gets further; Robolectric has no WeChat client,
            // so the install toast is expected.
            assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast());

            login.findViewById(R.id.tv_xy).performClick();
            Dialog agreement = ShadowDialog.getLatestDialog();
            assertTrue(shadowOf((WebView) agreement.findViewById(R.id.web)).getLastLoadedUrl().endsWith("/user-agreement.html"));
            agreement.findViewById(R.id.tv_confirm).performClick();
            assertFalse(agreement.isShowing());
            // Confirming the user agreement closes it without recording privacy consent.
            assertFalse(app.isPrivacyAgreed());

            login.findViewById(R.id.tv_xy1).performClick();
            Dialog privacy = ShadowDialog.getLatestDialog();
            assertTrue(shadowOf((WebView) privacy.findViewById(R.id.web)).getLastLoadedUrl().endsWith("/ChangeVoicePrivacy.html"));
            privacy.findViewById(R.id.tv_confirm).performClick();
            assertFalse(privacy.isShowing());
            assertTrue(app.isPrivacyAgreed());
        }
    }

    @Test
    public void sessionTokenMustBeWellFormedForTheUserAndUnexpired() {
        int id = server.userId("test");
        long now = System.currentTimeMillis() / 1000;
        // Expiry is in seconds: an hour ahead passes, sixty seconds past fails, and a valid token
        // checked against the next user id fails too.
        assertTrue(MyApplication.isSessionCurrent(server.issueToken(id, now + 3600), id));
        assertFalse(MyApplication.isSessionCurrent(server.issueToken(id, now - 60), id));
        assertFalse(MyApplication.isSessionCurrent(server.issueToken(id, now + 3600), id + 1));
        String notJson = Base64.encodeToString("not json".getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
        // Each malformed value fails a different way: null, empty, no dot, two parts, a middle
        // part that is not Base64, and a middle part that decodes but is not JSON.
        for (String malformed : new String[] {null, "", "abc", "a.b", "a.!!!.c", "a." + notJson + ".c"}) {
            assertFalse(malformed, MyApplication.isSessionCurrent(malformed, id));
        }
    }
}

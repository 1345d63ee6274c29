/*
 * Tests the 我的 tab of MainTabActivity: logged-out and logged-in headers, membership refresh from
 * the stub server, feedback, account info, the privacy page, logout, and account deletion
 * including server failure and answers after leaving, plus the customer-service dialog. mine()
 * builds the activity on first use in a test and switches to the tab, keeping controller and main
 * for later calls; next() and assertNextIs() read the activity the last tap started. Tests that
 * make the shared StubServer fail reset it in finally so later tests see a working server.
 */
package com.example.zuizhongban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.zuizhongban.activity.AccountInfoActivity;
import com.example.zuizhongban.activity.BecomeMemberActivity;
import com.example.zuizhongban.activity.MainTabActivity;
import com.example.zuizhongban.activity.SmsLoginActivity;
import com.example.zuizhongban.activity.SuggestionActivity;
import com.example.zuizhongban.activity.XyActivity;
import com.example.zuizhongban.bean.UserDetaiBean;
import com.example.zuizhongban.stubserver.StubServer;
import com.example.zuizhongban.util.SharePreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MineTabTest {
    private final StubServer server = TestServer.get();
    /**
     * Both stay null until mine() first runs; confirmDeletionAndLeave clears main so the next
     * mine() builds a new activity.
     */
    private ActivityController<MainTabActivity> controller;
    private MainTabActivity main;

    @Before
    public void setUp() {
        MyApplication.mUserData = null;
    }

    /** The main screen, switched to 我的; a logged-in user's membership refresh is let finish. */
    private <T extends View> T mine(int id) {
        if (main == null) {
            UserDetaiBean before = MyApplication.mUserData;
            controller = Robolectric.buildActivity(MainTabActivity.class).setup();
            main = controller.get();
            main.findViewById(R.id.ll_3).performClick();
            // A logged-out start returns at once; otherwise it waits for the refresh to replace
            // mUserData with a new object, since the check compares references.
            TestServer.waitUntil(() -> before == null || MyApplication.mUserData != before);
        }
        return main.findViewById(id);
    }

    private <A extends Activity> A next(Activity from, Class<A> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // The new activity is built from the very intent that was started, so any extras in it
        // reach the screen.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private void assertNextIs(Class<?> expected) {
        assertEquals(expected.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loggedOutShowsPleaseLoginAndTapsLeadToSmsLogin() {
        assertEquals("请登录", ((TextView) mine(R.id.tv_name)).getText().toString());
        assertEquals(View.GONE, mine(R.id.layout_logout).getVisibility());
        // Each tap consumes one started intent, so every iteration checks its own tap.
        for (int id : new int[] {R.id.tv_name, R.id.layout_user_info, R.id.layout_vip}) {
            mine(id).performClick();
            assertNextIs(SmsLoginActivity.class);
        }
        // Only the latest toast is checked, after all three taps.
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loggedInShowsNameOnlineMarkAndTheServersMembership() throws Exception {
        UserDetaiBean user = SignedInUser.create();
        assertEquals(user.nick, ((TextView) mine(R.id.tv_name)).getText().toString());
        assertEquals(android.R.drawable.presence_online,
                shadowOf(((ImageView) mine(R.id.iv_login_status)).getDrawable()).getCreatedFromResId());
        assertEquals("非会员", ((TextView) mine(R.id.tv_vip)).getText().toString());
        assertEquals(View.GONE, mine(R.id.iv_vip_crown).getVisibility());

        // Membership changes only on the server; pause then resume makes the tab ask again, and
        // the crown appearing shows the new answer arrived.
        server.setMembership(user.id, true, false);
        controller.pause().resume();
        TestServer.waitUntil(() -> mine(R.id.iv_vip_crown).getVisibility() == View.VISIBLE);
        assertTrue(((TextView) mine(R.id.tv_vip)).getText().toString().startsWith("VIP会员 (至"));
        assertEquals(View.VISIBLE, mine(R.id.layout_vip_info).getVisibility());
        // The refresh also writes the flag into the in-memory user.
        assertEquals(1, MyApplication.mUserData.vip);

        mine(R.id.layout_vip).performClick();
        assertNextIs(BecomeMemberActivity.class);
    }

    @Test
    public void feedbackAsksForTextThenThanksAndCloses() {
        mine(R.id.layout_feedback).performClick();
        SuggestionActivity feedback = next(main, SuggestionActivity.class);
        // Submitting empty text keeps the screen open with a prompt.
        feedback.findViewById(R.id.btn).performClick();
        assertEquals("请输入", ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());
        ((EditText) feedback.findViewById(R.id.et)).setText("希望多一些声音");
        feedback.findViewById(R.id.btn).performClick();
        assertEquals("我们已收到，感谢您的反馈", ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void accountInfoShowsTheUser() throws Exception {
        UserDetaiBean user = SignedInUser.create();
        mine(R.id.layout_user_info).performClick();
        AccountInfoActivity info = next(main, AccountInfoActivity.class);
        assertEquals(user.nick, ((TextView) info.findViewById(R.id.tv_display_name)).getText().toString());
        assertEquals(String.valueOf(user.id), ((TextView) info.findViewById(R.id.tv_user_id)).getText().toString());
        assertEquals("普通用户", ((TextView) info.findViewById(R.id.tv_member_status)).getText().toString());
    }

    @Test
    public void privacyOpensThePolicyPage() {
        mine(R.id.layout_privacy).performClick();
        XyActivity privacy = next(main, XyActivity.class);
        assertTrue(shadowOf((WebView) privacy.findViewById(R.id.web)).getLastLoadedUrl().endsWith("/ChangeVoicePrivacy.html"));
    }

    @Test
    public void logoutClearsTheStoredUserAndReturnsToLogin() throws Exception {
        SignedInUser.create();
        mine(R.id.layout_logout).performClick();
        // Logout goes through a confirmation dialog; confirming clears the user in memory and in
        // preferences and leads to MainActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        assertNull(MyApplication.mUserData);
        assertFalse(SharePreferenceUtils.contains(main, "user"));
        assertEquals("请登录", ((TextView) mine(R.id.tv_name)).getText().toString());
        assertNextIs(MainActivity.class);
    }

    @Test
    public void deletionRemovesTheUserOnTheServerAndLocally() throws Exception {
        String phone = SignedInUser.create().name;
        mine(R.id.layout_cancellation).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        TestServer.waitUntil(() -> MyApplication.mUserData == null);
        assertEquals("账号注销成功", ShadowToast.getTextOfLatestToast());
        // userId gives -1 for a name the stub server no longer has.
        assertEquals(-1, server.userId(phone));
        assertFalse(SharePreferenceUtils.contains(main, "user"));
        assertNextIs(MainActivity.class);
    }

    @Test
    public void deletionServerErrorOffersRetry() throws Exception {
        String phone = SignedInUser.create().name;
        // Failing zx makes the deletion request fail; finally switches it back even if an assert
        // throws.
        server.setFailing("zx", true);
        try {
            mine(R.id.layout_cancellation).performClick();
            Dialog confirm = ShadowDialog.getLatestDialog();
            confirm.findViewById(R.id.tv_confirm).performClick();
            // The error is a new dialog, so the test waits for the latest dialog to change from
            // the confirmation.
            TestServer.waitUntil(() -> ShadowDialog.getLatestDialog() != confirm);
            Dialog error = ShadowDialog.getLatestDialog();
            assertEquals("重试", ((TextView) error.findViewById(R.id.tv_cancel)).getText().toString());
            // After the failure the user still exists both locally and on the server.
            assertEquals(phone, MyApplication.mUserData.name);
            assertTrue(server.userId(phone) > 0);

            server.setFailing("zx", false);
            // The retry button brings the confirmation back, and confirming again now succeeds.
            error.findViewById(R.id.tv_cancel).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
            TestServer.waitUntil(() -> MyApplication.mUserData == null);
            assertEquals(-1, server.userId(phone));
        } finally {
            server.setFailing("zx", false);
        }
    }

    /** Confirms the deletion and leaves the main screen before the server answers. */
    private void confirmDeletionAndLeave() {
        mine(R.id.layout_cancellation).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        // Destroys the activity while the request is pending; main is cleared so mine() builds a
        // fresh one next time.
        controller.pause().stop().destroy();
        main = null;
    }

    @Test
    public void deletionAnsweredAfterLeavingFailsQuietlyOrStillClearsTheLocalUser() throws Exception {
        String phone = SignedInUser.create().name;
        server.setFailing("zx", true);
        try {
            // First round fails on the server after the activity is gone and only has to finish
            // without an exception; the second round builds a new screen through mine(), and its
            // success must still clear the local user.
            confirmDeletionAndLeave();
        } finally {
            server.setFailing("zx", false);
        }
        confirmDeletionAndLeave();
        TestServer.waitUntil(() -> MyApplication.mUserData == null);
        assertEquals(-1, server.userId(phone));
        // main is null here, so the preferences are read through the application context.
        assertFalse(SharePreferenceUtils.contains(RuntimeEnvironment.getApplication(), "user"));
    }

    @Test
    public void contactServiceCopiesTheQqNumber() {
        mine(R.id.layout_contact_service).performClick();
        Dialog contact = ShadowDialog.getLatestDialog();
        // Copying puts the bare number, without the prefix, on the clipboard, shows a toast and
        // closes the dialog.
        assertEquals("QQ: 123456789", ((TextView) contact.findViewById(R.id.tv_qq_number)).getText().toString());
        contact.findViewById(R.id.btn_copy_qq).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("123456789", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("QQ号已复制到剪贴板", ShadowToast.getTextOfLatestToast());
        assertFalse(contact.isShowing());
    }
}

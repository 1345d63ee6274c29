/*
 * Drives the home screen's floating-window button and the overlay window it produces, under
 * Robolectric with the stub TestServer and the shared setup in HomeTestKit. Each test builds a
 * logged-in home screen with home() or HomeTestKit.launch, presses the button or calls gate
 * methods on the activity, then uses pump() to turn the service starts Robolectric only records
 * into real FloatingWindowService calls. window() then finds the overlay among the views added to
 * the WindowManager. The service controller and the start counter are per-test state shared by
 * pump() and tearDown, which destroys any live service before HomeTestKit's cleanups run.
 */
package com.example.zuizhongban;

import static com.example.zuizhongban.HomeTestKit.awaitRoles;
import static com.example.zuizhongban.HomeTestKit.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.example.zuizhongban.activity.BecomeMemberActivity;
import com.example.zuizhongban.activity.MainTabActivity;
import com.example.zuizhongban.activity.SmsLoginActivity;
import com.example.zuizhongban.adapter.MainAdapter;
import com.example.zuizhongban.bean.MainBean;
import com.example.zuizhongban.bean.UserDetaiBean;
import com.example.zuizhongban.flow.FloatingWindowService;
import com.example.zuizhongban.util.FloatingVoiceCarousel;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The floating window: the 悬浮窗 button's gates, and recording, converting, playing and sending from the window. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class FloatingWindowTest {
    /**
     * The application's shadow records started services, and the application supplies the
     * WindowManager that window() searches.
     */
    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * Set only while the service has not stopped itself: pump() builds it on the first matching
     * start and nulls it after a stopSelf, so a later start builds a fresh one.
     */
    private ServiceController<FloatingWindowService> service;
    /**
     * Start id handed to onStartCommand. It is never reset, so each delivered intent in a test
     * gets the next number (1, 2, 3...), even across service re-creations.
     */
    private int starts;

    @Before
    public void setUp() throws Exception {
        // Resets singletons, the listed preferences, the fake microphone and the media length
        // before each test.
        HomeTestKit.setUp();
    }

    @After
    public void tearDown() {
        // Null when no window was opened or the service stopped itself during pump().
        if (service != null) service.destroy();
        HomeTestKit.tearDown();
    }

    /** A logged-in user; entitled: the floating plan granted at the server and in the stored user, as test code. */
    private static MainTabActivity home(boolean entitled) throws Exception {
        UserDetaiBean user = SignedInUser.create();
        if (entitled) {
            // The entitlement is set both in the server's membership record and as a far-future
            // floating_date on the local user, which is then saved.
            TestServer.get().setMembership(user.id, false, true);
            user.floating_date = "2099-01-01 00:00:00";
            MyApplication.saveUserDataToLocal(ApplicationProvider.getApplicationContext());
        }
        // Granted before launch so a press on a record button records instead of requesting the
        // permission.
        HomeTestKit.grantMicrophone();
        MainTabActivity activity = launch();
        // Waits until the server's eight roles are shown and laid out.
        awaitRoles(activity);
        return activity;
    }

    /** Runs the app's starts of FloatingWindowService as Android would (Robolectric only records them). */
    private void pump() {
        // Flushes queued main-looper work first, so any startService posted by a click has been
        // made before the recorded starts are drained.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService consumes each recorded start, so the loop ends on an empty queue
        // and also picks up starts made during onStartCommand.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Starts of any other service are dropped.
            if (!FloatingWindowService.class.getName().equals(intent.getComponent().getClassName())) continue;
            // Created once; later starts reach the same instance, as with a running service on
            // Android.
            if (service == null) service = Robolectric.buildService(FloatingWindowService.class, intent).create();
            service.get().onStartCommand(intent, 0, ++starts);
            // A service that called stopSelf is destroyed and forgotten, so tearDown does not
            // destroy it a second time.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
        }
        // Runs main-looper tasks due within the next 100 ms, so delayed UI updates land before the
        // caller inspects the window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The window added to the WindowManager, null when none is. */
    private View window() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            // The overlay is recognised by containing tv_record, which excludes other added views;
            // the first match is returned.
            if (view.findViewById(R.id.tv_record) != null) return view;
        }
        return null;
    }

    private View open(MainTabActivity activity) {
        // Granting overlay permission first lets the click skip the settings request and start the
        // service directly.
        ShadowSettings.setCanDrawOverlays(true);
        activity.findViewById(R.id.btn_floating_window).performClick();
        pump();
        return window();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Unlike HomeTestKit.touch, x and y are used as-is in the view's own coordinates, with down
     * time equal to event time.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static List<String> names(List<MainBean> roles) {
        List<String> names = new ArrayList<>();
        for (MainBean role : roles) names.add(role.getName());
        return names;
    }

    @Test
    public void loggedOutTheButtonAsksForLogin() throws Exception {
        // No SignedInUser here, so the user stays null after HomeTestKit.setUp.
        MainTabActivity activity = launch();
        activity.findViewById(R.id.btn_floating_window).performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertEquals(SmsLoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Pumping after the refused click shows no service start was queued: window() stays null.
        pump();
        assertNull(window());
    }

    @Test
    public void withoutTheEntitlementTheButtonOpensTheFloatingPlan() throws Exception {
        MainTabActivity activity = home(false);
        activity.findViewById(R.id.btn_floating_window).performClick();
        assertEquals("悬浮窗需开通专项套餐或永久VIP", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BecomeMemberActivity.class.getName(), next.getComponent().getClassName());
        // The purchase page is told through the choose_floating extra to preselect the floating
        // plan.
        assertTrue(next.getBooleanExtra("choose_floating", false));
        pump();
        assertNull(window());
    }

    @Test
    public void withTheEntitlementTheOverlayPermissionIsAskedThenTheWindowShowsTheRoles() throws Exception {
        MainTabActivity activity = home(true);
        activity.findViewById(R.id.btn_floating_window).performClick();
        // Overlay permission was never granted in this test, so the click only asks for the
        // settings page for this package and starts nothing.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        assertEquals("package:" + app.getPackageName(), asked.intent.getDataString());
        pump();
        assertNull(window());

        // The permission is flipped before the result arrives, so the result handling finds it
        // granted and starts the service.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        pump();
        View window = window();
        assertTrue(activity.isFloatingWindowShowing());
        RecyclerView rv = window.findViewById(R.id.rv);
        List<MainBean> shown = ((MainAdapter) rv.getAdapter()).getData();
        // The window lists all eight server roles in exactly this order.
        assertEquals(List.of("琪琪", "韵儿", "大叶", "奶音", "大叔", "萝莉", "男神", "老人"), names(shown));
        assertTrue(shown.get(1).isSelect()); // the home page's default role
        // The selected card shows its iv_bg; the layout from pump is what makes the view holder
        // exist.
        assertEquals(View.VISIBLE, rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_bg).getVisibility());
        assertEquals("按住录音", text(window, R.id.tv_floating_status));
        // Play stays disabled until a conversion has produced a file.
        assertFalse(window.findViewById(R.id.tv_player).isEnabled());
    }

    @Test
    public void theWindowPicksARoleRecordsConvertsPlaysAndSends() throws Exception {
        MainTabActivity activity = home(true);
        // The trial counter is read before recording so it can be compared after the window's
        // conversion.
        String trial = text(activity.getWindow().getDecorView(), R.id.tv_trial_count);
        View window = open(activity);
        RecyclerView rv = window.findViewById(R.id.rv);
        // Picking a card in the window changes the home activity's mSelectBean, so both share one
        // selection.
        rv.findViewHolderForAdapterPosition(2).itemView.performClick();
        pump();
        assertEquals("大叶", activity.mSelectBean.getName());

        View record = window.findViewById(R.id.tv_record);
        touch(record, MotionEvent.ACTION_DOWN, 10, 10);
        // Idling without advancing the clock is enough for the press to start recording.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isRecord);
        assertEquals("松开 变声", text(window, R.id.tv_record));
        // 1.5 s of fake time lets the clock-paced microphone produce audio before release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        touch(record, MotionEvent.ACTION_UP, 10, 10);
        // Conversion goes through the stub server off the main thread, so the test waits for the
        // result file before pumping its UI updates.
        TestServer.waitUntil(() -> activity.successFile != null);
        pump();
        // The recording is not flagged as coming from the home page's record button.
        assertFalse(activity.isRecordingFromHome());
        assertEquals("音频已就绪", text(window, R.id.tv_floating_status));
        // Paid by the floating plan: the free trial is untouched.
        assertEquals(trial, text(activity.getWindow().getDecorView(), R.id.tv_trial_count));

        // Play toggles: the first click starts playback and relabels the button, the second pauses
        // it; each waits for the player state before pumping.
        window.findViewById(R.id.tv_player).performClick();
        TestServer.waitUntil(activity::isCurrentPlaybackActive);
        pump();
        assertEquals("暂停", text(window, R.id.tv_player));
        window.findViewById(R.id.tv_player).performClick();
        TestServer.waitUntil(activity::isCurrentPlaybackPaused);
        pump();
        assertEquals("继续", text(window, R.id.tv_player));

        // Send from the window leaves a pending send with the button relabelled, and a second
        // click on the same button cancels it.
        window.findViewById(R.id.tv_send).performClick();
        pump();
        assertTrue(activity.isCurrentSendPending());
        assertEquals("取消", text(window, R.id.tv_send));
        assertEquals("等待聊天录音，随时可取消", text(window, R.id.tv_floating_status));
        window.findViewById(R.id.tv_send).performClick();
        pump();
        assertFalse(activity.isCurrentSendPending());
    }

    @Test
    public void slidingOffTheWindowsRecordButtonCancels() throws Exception {
        MainTabActivity activity = home(true);
        View window = open(activity);
        View record = window.findViewById(R.id.tv_record);
        touch(record, MotionEvent.ACTION_DOWN, 10, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // The finger moves from y 10 to y -200, off the button, so while still held the status and
        // the button switch to the cancel texts.
        touch(record, MotionEvent.ACTION_MOVE, 10, -200);
        pump();
        assertEquals("松开手指，取消录音", text(window, R.id.tv_floating_status));
        assertEquals("松开 取消", text(window, R.id.tv_record));
        touch(record, MotionEvent.ACTION_UP, 10, -200);
        pump();
        // Releasing off the button drops the recording: no file is kept, a cancel toast shows and
        // the button returns to its idle label.
        assertFalse(activity.isRecord);
        assertNull(activity.recordFile);
        assertEquals("已取消录音", ShadowToast.getTextOfLatestToast());
        assertEquals("按住 录音", text(window, R.id.tv_record));
    }

    @Test
    public void resetBringsTheDraggedWindowBackAndCloseRemovesIt() throws Exception {
        MainTabActivity activity = home(true);
        View window = open(activity);
        int x = ((WindowManager.LayoutParams) window.getLayoutParams()).x;
        // The drag from (4,4) to (104,304) moves LayoutParams.x by exactly the 100 px of finger
        // travel; y is not checked.
        touch(window, MotionEvent.ACTION_DOWN, 4, 4);
        touch(window, MotionEvent.ACTION_MOVE, 104, 304);
        assertEquals(x + 100, ((WindowManager.LayoutParams) window.getLayoutParams()).x);
        // Reset puts x back where the window was first placed.
        window.findViewById(R.id.tv_reset).performClick();
        assertEquals(x, ((WindowManager.LayoutParams) window.getLayoutParams()).x);

        // The 悬浮窗 button on a showing window resets it too.
        touch(window, MotionEvent.ACTION_DOWN, 4, 4);
        // After a 50 px drag, the home button on a showing window goes through the service again,
        // and window() is looked up afresh for the check.
        touch(window, MotionEvent.ACTION_MOVE, 54, 4);
        activity.findViewById(R.id.btn_floating_window).performClick();
        pump();
        assertEquals(x, ((WindowManager.LayoutParams) window().getLayoutParams()).x);

        // Close removes the view from the WindowManager and the activity stops reporting it as
        // showing.
        window().findViewById(R.id.iv_shut).performClick();
        pump();
        assertNull(window());
        assertFalse(activity.isFloatingWindowShowing());
    }

    @Test
    public void thePurchasePageHidesTheWindowUntilItCloses() throws Exception {
        MainTabActivity activity = home(true);
        open(activity);
        ActivityController<MainTabActivity> main = HomeTestKit.controller;
        // The steps follow the order Android uses when one activity opens another: main paused,
        // purchase created and started, then purchase resumed and main stopped; the window is
        // already gone once purchase has started.
        main.pause();
        ActivityController<BecomeMemberActivity> purchase = Robolectric.buildActivity(BecomeMemberActivity.class)
                .create().start();
        pump();
        assertNull(window());
        purchase.resume();
        main.stop();

        // The reverse order for closing the purchase page: purchase paused, main restarted and
        // resumed, purchase stopped and destroyed; the window then shows again in its idle state.
        purchase.pause();
        main.restart().start().resume();
        purchase.stop().destroy();
        pump();
        assertTrue(activity.isFloatingWindowShowing());
        assertEquals("按住录音", text(window(), R.id.tv_floating_status));
    }

    @Test
    public void theGateWantsAFloatingPlanOrPermanentVipUnderMembershipVersion2() throws Exception {
        MainTabActivity activity = home(true);
        // The stored user's fields are mutated step by step, so each assertion depends on every
        // field set before it.
        UserDetaiBean user = MyApplication.mUserData;
        assertTrue(activity.requireFloatingVip());
        // A past floating_date alone withdraws the entitlement.
        user.floating_date = "2020-01-01 00:00:00";
        assertFalse(activity.requireFloatingVip());
        user.vip = 1;
        user.vip_date = "2099-01-01 00:00:00";
        assertFalse(activity.requireFloatingVip()); // ordinary VIP does not include the window
        // Permanent VIP grants it again without a future floating date.
        user.vip_permanent = 1;
        assertTrue(activity.requireFloatingVip());
        // Under membership version 1 even permanent VIP does not pass.
        user.membership_version = 1;
        assertFalse(activity.requireFloatingVip());
        user.membership_version = 2;
        // The session token is issued with a time one minute before now, in epoch seconds, and the
        // gate fails even with permanent VIP.
        user.authon = TestServer.get().issueToken(user.id, System.currentTimeMillis() / 1000 - 60);
        assertFalse(activity.requireFloatingVip()); // an expired session
    }

    @Test
    public void theCarouselPutsTheFixedRolesFirstOnceEach() {
        // Source nicks a, ny1, ye, b, kiki, ye give kiki, ye, ny1 first in that fixed order, then
        // a, b and the second ye in source order; the duplicate ye is moved to the front only
        // once.
        List<MainBean> source = List.of(new Gson().fromJson(
                "[{\"nick\":\"a\"},{\"nick\":\"ny1\"},{\"nick\":\"ye\"},{\"nick\":\"b\"},{\"nick\":\"kiki\"},{\"nick\":\"ye\"}]",
                MainBean[].class));
        List<String> nicks = new ArrayList<>();
        for (MainBean role : FloatingVoiceCarousel.orderedRoles(source)) nicks.add(role.getNick());
        assertEquals(List.of("kiki", "ye", "ny1", "a", "b", "ye"), nicks);
        // orderedRoles returns a new list and leaves the source order unchanged.
        assertEquals("a", source.get(0).getNick()); // the source list is left as it was
    }
}

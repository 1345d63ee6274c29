/*
 * Drives the home screen's hold-to-record button under Robolectric and checks each outcome: a
 * missing microphone permission, a logged-out user, conversion with the chosen role against the
 * stub server, a failed conversion and its retry, playback, slide-off cancel, too-short
 * recordings, and ReviewUnlockManager's trial bookkeeping. Every UI test starts through home(),
 * which signs a user in, optionally grants the microphone, launches MainTabActivity and waits for
 * the role list, so the role view holders exist before a test clicks them. The stub server is
 * shared between tests, which is why tearDown switches the changeVoice failure back off.
 */
package com.example.zuizhongban;

import static com.example.zuizhongban.HomeTestKit.awaitRoles;
import static com.example.zuizhongban.HomeTestKit.hold;
import static com.example.zuizhongban.HomeTestKit.launch;
import static com.example.zuizhongban.HomeTestKit.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.zuizhongban.activity.MainTabActivity;
import com.example.zuizhongban.activity.SmsLoginActivity;
import com.example.zuizhongban.bean.UserDetaiBean;
import com.example.zuizhongban.flow.RecordEvent;
import com.example.zuizhongban.util.AudioFileFormat;
import com.example.zuizhongban.util.ReviewUnlockManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Hold to record, the conversion with the chosen role, the free trial and playback. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class HomeVoiceTest {
    @Before
    public void setUp() throws Exception {
        HomeTestKit.setUp();
    }

    @After
    public void tearDown() {
        // Reset here rather than inside the failing test, so an assertion error before that test's
        // own reset still leaves changeVoice working for the next test.
        TestServer.get().setFailing("changeVoice", false);
        HomeTestKit.tearDown();
    }

    private static MainTabActivity home(boolean microphone) throws Exception {
        // Order matters: the user and the permission are set up before launch so the activity sees
        // both when it starts, and awaitRoles blocks until the role list is filled.
        SignedInUser.create();
        if (microphone) HomeTestKit.grantMicrophone();
        MainTabActivity activity = launch();
        awaitRoles(activity);
        return activity;
    }

    private static String text(MainTabActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void press(MainTabActivity activity) {
        // Sends only ACTION_DOWN at the view's origin, which is enough for the tests that expect
        // the press to be refused before any recording begins.
        touch(activity.findViewById(R.id.fl_voice), MotionEvent.ACTION_DOWN, 0, 0);
    }

    @Test
    public void holdingRecordWithoutThePermissionAsksForIt() throws Exception {
        MainTabActivity activity = home(false);
        press(activity);
        assertTrue(activity.isRequestingPermission);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(activity.isRecord);
    }

    @Test
    public void holdingRecordLoggedOutOpensSmsLogin() throws Exception {
        MainTabActivity activity = home(true);
        MyApplication.mUserData = null;
        press(activity);
        assertEquals(SmsLoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(activity.isRecord);
    }

    @Test
    public void aRecordingConvertsWithTheChosenRoleOnceForFree() throws Exception {
        MainTabActivity activity = home(true);
        assertEquals("免费变声：剩余1次", text(activity, R.id.tv_trial_count));
        RecyclerView roles = activity.findViewById(R.id.rv);
        // Position 1 is the role the later asserts expect by name; position 2 is clicked during
        // conversion only to show that the selection does not move.
        roles.findViewHolderForAdapterPosition(1).itemView.performClick();
        hold(activity, 1500);
        HomeTestKit.stepUntil(activity::isConvertingVoice);

        // The role is locked while converting, and no new recording starts.
        roles.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals("琪琪", activity.mSelectBean.getName());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_role_lock_hint).getVisibility());
        assertEquals("正在变声（琪琪）…", text(activity, R.id.home_voice_status));
        press(activity);
        assertFalse(activity.isRecord);

        // The result arrives later than the hold, so the test polls until the result file is set
        // instead of asserting at once.
        TestServer.waitUntil(() -> activity.successFile != null);
        assertEquals(AudioFileFormat.WAV, AudioFileFormat.detect(activity.successFile));
        // The converted WAV must differ byte for byte from the raw recording, showing the server's
        // output replaced the input.
        assertFalse(java.util.Arrays.equals(Files.readAllBytes(activity.recordFile.toPath()),
                Files.readAllBytes(activity.successFile.toPath())));
        assertTrue(activity.canPlayCurrentResult());
        // With the single free chance spent, the counter switches to the unlock prompt, and the
        // next press below is routed to the review dialog.
        assertEquals("访问市场再解锁1次变声", text(activity, R.id.tv_trial_count));

        // No chance left: holding record opens the review-unlock dialog instead.
        press(activity);
        assertFalse(activity.isRecord);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.review_go));
    }

    @Test
    public void aFailedConversionShowsTheErrorAndRetryConverts() throws Exception {
        MainTabActivity activity = home(true);
        TestServer.get().setFailing("changeVoice", true);
        hold(activity, 1500);
        TestServer.waitUntil(activity::isVoiceFeedbackError);
        assertEquals("变声失败：服务暂不可用", text(activity, R.id.home_voice_status));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_voice_retry).getVisibility());
        assertEquals("免费变声：剩余1次", text(activity, R.id.tv_trial_count)); // the chance was given back

        TestServer.get().setFailing("changeVoice", false);
        // Retry works from the existing recording, so no second hold is needed; the feedback panel
        // hides once the result file appears.
        activity.findViewById(R.id.home_voice_retry).performClick();
        TestServer.waitUntil(() -> activity.successFile != null);
        assertEquals(View.GONE, activity.findViewById(R.id.home_voice_feedback).getVisibility());
    }

    @Test
    public void theResultPlaysPausesAndResumes() throws Exception {
        MainTabActivity activity = home(true);
        HomeTestKit.recordAndConvert(activity);
        TextView play = activity.findViewById(R.id.btn_play_current);
        play.performClick();
        TestServer.waitUntil(activity::isCurrentPlaybackActive);
        // Runs main-looper tasks due within 300 ms so any queued label update is applied before
        // the text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("暂停", play.getText().toString());
        play.performClick();
        TestServer.waitUntil(activity::isCurrentPlaybackPaused);
        assertEquals("继续", play.getText().toString());
        play.performClick();
        TestServer.waitUntil(() -> !activity.isCurrentPlaybackPaused());
        assertEquals("暂停", play.getText().toString());
    }

    /**
     * EventBus subscriber that keeps the type of every RecordEvent in arrival order, so whole
     * sequences can be compared.
     */
    public static class RecordEvents {
        final List<Integer> types = new ArrayList<>();

        @Subscribe
        public void on(RecordEvent event) {
            types.add(event.getType());
        }
    }

    @Test
    public void slidingOffCancelsAndATooShortRecordingIsDropped() throws Exception {
        MainTabActivity activity = home(true);
        View record = activity.findViewById(R.id.fl_voice);
        RecordEvents listener = new RecordEvents();
        EventBus.getDefault().register(listener);
        List<Integer> events = listener.types;

        touch(record, MotionEvent.ACTION_DOWN, 0, 0);
        // Keeps the finger down for 1.5 s of looper time, past the one-second minimum, so the
        // later release counts as a cancel rather than a too-short drop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Moving 400 px up shows the cancel hint and moving back to the origin clears it, so the
        // hint follows the finger and does not latch.
        touch(record, MotionEvent.ACTION_MOVE, 0, -400);
        assertEquals("松开手指，取消录音", activity.getHomeVoiceFeedback());
        touch(record, MotionEvent.ACTION_MOVE, 0, 0);
        assertNull(activity.getHomeVoiceFeedback());
        touch(record, MotionEvent.ACTION_MOVE, 0, -400);
        touch(record, MotionEvent.ACTION_UP, 0, -400);
        // These three types come from one recording ended by sliding off; the short hold below
        // produces the same three again, growing the list to six.
        assertEquals(List.of(1, 2, 4), events);
        assertFalse(activity.isRecord);
        assertNull(activity.getHomeVoiceFeedback());

        hold(activity, 300);
        assertEquals(List.of(1, 2, 4, 1, 2, 4), events);
        assertEquals("录音时间太短，请按住说话至少1秒", activity.getHomeVoiceFeedback());
        // Six seconds of looper time lets any delayed cleanup run; afterwards no recording file is
        // kept and save stays disabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(activity.recordFile);
        assertFalse(activity.findViewById(R.id.btn_save).isEnabled());
    }

    @Test
    public void theTrialIsReservedOnceGivenBackOnFailureAndSpentOnSuccessPaidUsersSpendNothing() throws Exception {
        MainTabActivity activity = home(false);
        List<Object> answers = new ArrayList<>();
        ReviewUnlockManager.Callback callback = new ReviewUnlockManager.Callback() {
            @Override public void onReady(ReviewUnlockManager.ConversionPermit permit) {
                answers.add(permit);
            }

            @Override public void onDenied(String message) {
                answers.add(message);
            }
        };
        // Answers append to one list in call order, so each index names one call: 0 denied for the
        // floating-window flag, 1 a permit, 2 denied as busy, 3 a permit, 4 kept, 5 denied with no
        // chance left, 6 the paid permit, 7 paid.
        ReviewUnlockManager.beginConversion(activity, true, callback);
        assertEquals("悬浮窗需开通专项套餐或永久VIP", answers.get(0));
        ReviewUnlockManager.beginConversion(activity, false, callback);
        ReviewUnlockManager.beginConversion(activity, false, callback);
        assertEquals("正在变声，请稍候", answers.get(2));
        ((ReviewUnlockManager.ConversionPermit) answers.get(1)).cancel();
        // Cancelling the permit at index 1 gives its reserved chance back, so the count returns to
        // one.
        assertEquals(1, ReviewUnlockManager.availableCount(activity));

        ReviewUnlockManager.beginConversion(activity, false, callback);
        ((ReviewUnlockManager.ConversionPermit) answers.get(3)).succeed(() -> answers.add("kept"), answers::add);
        // succeed ran its first callback, which appended kept, and consumed the chance, leaving
        // zero.
        assertEquals("kept", answers.get(4));
        assertEquals(0, ReviewUnlockManager.availableCount(activity));
        ReviewUnlockManager.beginConversion(activity, false, callback);
        assertEquals("请先解锁变声机会", answers.get(5));

        UserDetaiBean user = MyApplication.mUserData;
        // VIP flag with a far-future expiry; with it a permit is granted and its success callback
        // runs although the free count is already zero.
        user.vip = 1;
        user.vip_date = "2099-01-01 00:00:00";
        ReviewUnlockManager.beginConversion(activity, false, callback);
        ((ReviewUnlockManager.ConversionPermit) answers.get(6)).succeed(() -> answers.add("paid"), answers::add);
        assertEquals("paid", answers.get(7));
    }
}

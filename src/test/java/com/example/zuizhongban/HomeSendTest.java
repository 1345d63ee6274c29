/*
 * Covers sending the converted result after a conversion. The send button opens a choice dialog of
 * targets, a guide dialog may follow, and the chosen app is launched while the send stays pending
 * until that app takes audio focus and the result plays. setUp leaves each test with a logged-in
 * user, microphone access, eight roles and a converted result. install() registers fake launcher
 * apps with the package manager, and sendTo() chains the button, the target and the guide answer.
 * While a send is pending the button shows the cancel label, and a second press cancels it.
 */
package com.example.zuizhongban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.example.zuizhongban.activity.MainTabActivity;
import com.example.zuizhongban.util.SendAppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** Sending the converted voice into a chat app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class HomeSendTest {
    private MainTabActivity activity;
    private TextView send;

    @Before
    public void setUp() throws Exception {
        HomeTestKit.setUp();
        SignedInUser.create();
        HomeTestKit.grantMicrophone();
        activity = HomeTestKit.launch();
        HomeTestKit.awaitRoles(activity);
        // recordAndConvert waits for either a result file or a feedback error.
        HomeTestKit.recordAndConvert(activity);
        send = activity.findViewById(R.id.btn_send_again);
    }

    @After
    public void tearDown() {
        HomeTestKit.tearDown();
    }

    /** An installed app with a launcher activity. */
    private static void install(String packageName, String label) {
        // Registers the package, an exported .Main activity and a MAIN/LAUNCHER filter on it, so
        // launcher queries return the app with its label.
        Context context = ApplicationProvider.getApplicationContext();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        ActivityInfo main = new ActivityInfo();
        main.packageName = packageName;
        main.name = packageName + ".Main";
        main.exported = true;
        main.applicationInfo = info.applicationInfo;
        shadowOf(context.getPackageManager()).installPackage(info);
        shadowOf(context.getPackageManager()).addOrUpdateActivity(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(new ComponentName(packageName, main.name), launcher);
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** 发送, then a target of the choice dialog; the guide, when it shows, is answered with the given button. */
    private void sendTo(int target, int guideAnswer) {
        send.performClick();
        dialog().findViewById(target).performClick();
        // The answer is looked up in the latest dialog; when the guide does not show, no view has
        // that id and the click is skipped.
        View guide = dialog().findViewById(guideAnswer);
        if (guide != null) guide.performClick();
    }

    @Test
    public void aMissingChatAppIsReportedAnInstalledOneOpensAndTheSendWaitsUntilCancelled() {
        send.performClick();
        assertNotNull(dialog().findViewById(R.id.ll_wechat));
        // No chat app is installed: choosing one shows the guide, whose today answer leads to a
        // not-installed toast, and no send is left pending.
        dialog().findViewById(R.id.ll_wechat).performClick();
        assertTrue(((TextView) dialog().findViewById(R.id.tv_send_instructions)).getText().toString().startsWith("打开微信"));
        dialog().findViewById(R.id.send_guide_today).performClick();
        assertEquals("未安装微信，请先安装微信应用", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isCurrentSendPending());
        assertEquals("发送", send.getText().toString());

        install("com.tencent.mobileqq", "QQ");
        send.performClick();
        dialog().findViewById(R.id.ll_qq).performClick(); // no guide again today
        assertNull(dialog().findViewById(R.id.send_guide_confirm));
        // The installed app's launcher activity is started and the send stays pending.
        assertEquals("com.tencent.mobileqq", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(activity.isCurrentSendPending());
        assertEquals("取消", send.getText().toString());

        // Pressing the button again cancels the pending send and restores the send label.
        send.performClick();
        assertFalse(activity.isCurrentSendPending());
        assertEquals("发送", send.getText().toString());
    }

    @Test
    public void whenTheChatAppTakesAudioFocusTheResultPlaysOnce() {
        install("com.tencent.mm", "微信");
        sendTo(R.id.ll_wechat, R.id.send_guide_confirm);
        AudioManager audio = (AudioManager) ApplicationProvider.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // The listener is taken from the last focus request, so the test can drive the activity's
        // audioFocusHandler directly.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        assertEquals(activity.audioFocusHandler, focus);

        // A transient loss starts playback within 1.1 s; HomeTestKit sets a 2000 ms media length,
        // so 3 s later playback has ended and the pending send is cleared.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT); // WeChat starts recording
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(activity.isCurrentPlaybackActive());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // played to the end
        assertFalse(activity.isCurrentPlaybackActive());
        assertFalse(activity.isCurrentSendPending());

        // A second loss after the send completed plays nothing: the result is played once.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertFalse(activity.isCurrentPlaybackActive());
    }

    @Test
    public void otherAppsListsLauncherAppsAndTheChoiceBecomesARemovableShortcut() {
        install("com.example.notes", "便签");
        // The other-apps list holds only the installed launcher app; choosing it and answering
        // never launches it and stores its package as a shortcut.
        sendTo(R.id.ll_other_apps, R.id.send_guide_never);
        GridView apps = dialog().findViewById(R.id.send_app_list);
        assertEquals(1, apps.getAdapter().getCount());
        apps.performItemClick(null, 0, 0);
        dialog().findViewById(R.id.send_guide_never).performClick();
        assertEquals("com.example.notes", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(List.of("com.example.notes"), SendAppPreferences.getPackages(activity));
        send.performClick(); // cancels the pending send

        send.performClick();
        // The next choice dialog holds a tile tagged with the package name; its remove button
        // detaches the tile and empties the stored list.
        ViewGroup grid = dialog().findViewById(R.id.send_choices_grid);
        View tile = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            if ("com.example.notes".equals(grid.getChildAt(i).getTag())) tile = grid.getChildAt(i);
        }
        assertEquals("便签", ((TextView) tile.findViewById(R.id.send_app_name)).getText().toString());
        tile.findViewById(R.id.send_app_remove).performClick();
        assertNull(tile.getParent());
        assertTrue(SendAppPreferences.getPackages(activity).isEmpty());
    }

    @Test
    public void theDailyLimitRefusesANonVipUserOnceTheFreeSendAndTheDaysSendAreUsed() {
        install("com.tencent.mm", "微信");
        // Each extra press on send cancels the pending send. The free trial and the day's send are
        // both used, so the third attempt is refused with the limit toast and nothing is pending.
        sendTo(R.id.ll_wechat, R.id.send_guide_never); // the free trial send
        send.performClick();
        sendTo(R.id.ll_wechat, R.id.send_guide_never); // today's send
        send.performClick();
        send.performClick();
        assertEquals("非VIP用户每日只能发送1次音频，请升级VIP享受无限制体验", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isCurrentSendPending());
    }
}

/*
 * Exercises saving a converted recording on the home screen and managing it in the history dialog,
 * using HomeTestKit to launch the home page, wait for its roles, and record and convert. setUp
 * marks a fresh user as VIP on the server and waits for AccountMembershipRefresh to report success
 * before any test runs, so conversion does not depend on the free trial. The single test walks one
 * flow in order: a refused save, two saves, then play, rename, reopen, send, delete and clear.
 * Each step relies on the state the previous one left.
 */
package com.example.zuizhongban;

import static com.example.zuizhongban.HomeTestKit.awaitRoles;
import static com.example.zuizhongban.HomeTestKit.launch;
import static com.example.zuizhongban.HomeTestKit.recordAndConvert;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.example.zuizhongban.activity.MainTabActivity;
import com.example.zuizhongban.bean.VoiceHistoryBean;
import com.example.zuizhongban.util.AccountMembershipRefresh;
import com.example.zuizhongban.util.VoiceHistoryManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** 保存 on the home page and the 历史记录 dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class SaveHistoryTest {
    @Before
    public void setUp() throws Exception {
        HomeTestKit.setUp();
        // A VIP converts without the one free trial (the app reads the membership from the server).
        TestServer.get().setMembership(SignedInUser.create().id, true, false);
        // An array so the lambda can set it. The wait ends only once the refresh reports true, and
        // fails after 10 seconds otherwise.
        boolean[] refreshed = {false};
        AccountMembershipRefresh.refresh(RuntimeEnvironment.getApplication(), ok -> refreshed[0] = ok);
        TestServer.waitUntil(() -> refreshed[0]);
        HomeTestKit.grantMicrophone();
    }

    @After
    public void tearDown() {
        HomeTestKit.tearDown();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String count(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tv_history_count)).getText().toString();
    }

    private static View row(Dialog dialog) {
        // Idles the main looper first so the RecyclerView has bound its rows after the last
        // change.
        shadowOf(Looper.getMainLooper()).idle();
        return ((RecyclerView) dialog.findViewById(R.id.rv_history)).findViewHolderForAdapterPosition(0).itemView;
    }

    private static Dialog openHistory(MainTabActivity home) {
        home.findViewById(R.id.btn_history).performClick();
        // The latest dialog Robolectric has recorded is the history dialog that the click just
        // opened.
        return ShadowDialog.getLatestDialog();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void savedResultsAreListedPlayedRenamedSentDeletedAndCleared() throws Exception {
        // WeChat is installed (a launcher activity), so sending opens it.
        ComponentName wechat = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        // Registers a WeChat launcher activity with the shadow package manager so the send button
        // finds an app to open.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(wechat);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(wechat, launcher);

        MainTabActivity home = launch();
        awaitRoles(home);
        recordAndConvert(home);
        // A false moderation flag must block saving with a toast before any file is written.
        home.isAudioModerationPassed = false; // as a refused moderation leaves it
        home.findViewById(R.id.btn_save).performClick();
        assertEquals("音频正在审核中或未通过审核，暂时无法保存", ShadowToast.getTextOfLatestToast());
        home.isAudioModerationPassed = true;
        home.findViewById(R.id.btn_save).performClick();
        assertEquals("录音保存成功", ShadowToast.getTextOfLatestToast());
        File[] saved = new File(home.getFilesDir(), "saved_recordings").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".wav"));
        // The saved WAV must be a byte-for-byte copy of the converted file.
        assertArrayEquals(Files.readAllBytes(home.successFile.toPath()), Files.readAllBytes(saved[0].toPath()));
        File first = home.successFile;
        // Records again by holding for 1500 ms, then waits until successFile points at a new file.
        // This makes the second save a separate entry, so the history shows two.
        HomeTestKit.hold(home, 1500);
        TestServer.waitUntil(() -> home.successFile != null && !home.successFile.equals(first));
        home.findViewById(R.id.btn_save).performClick();

        Dialog history = openHistory(home);
        assertEquals("共2条记录", count(history));
        List<VoiceHistoryBean> entries = new VoiceHistoryManager(home).getHistoryList();
        // Row 0 is compared with the first entry of VoiceHistoryManager's list, so the dialog must
        // list entries in the manager's order.
        assertEquals(entries.get(0).getFormattedFileSize(), text(row(history), R.id.tv_file_size));
        row(history).findViewById(R.id.btn_play).performClick();
        assertEquals("停止", text(row(history), R.id.btn_play));

        // Renaming happens inside the row: open the editor, type, then confirm. Closing and
        // reopening the dialog afterwards checks that the new name was stored, not only shown.
        row(history).findViewById(R.id.btn_edit_title).performClick();
        ((EditText) row(history).findViewById(R.id.et_display_name)).setText("我的变声");
        row(history).findViewById(R.id.btn_confirm_edit).performClick();
        assertEquals("重命名成功", ShadowToast.getTextOfLatestToast());
        history.findViewById(R.id.iv_close).performClick();
        assertFalse(history.isShowing());
        history = openHistory(home);
        assertEquals("我的变声", text(row(history), R.id.tv_display_name));

        row(history).findViewById(R.id.btn_send_wechat).performClick();
        assertEquals("com.tencent.mm", shadowOf(home).getNextStartedActivity().getComponent().getPackageName());

        // Deleting asks for confirmation. After it, the count drops and the entry's file is gone
        // from disk. Clear all then empties the list and shows the empty view.
        row(history).findViewById(R.id.btn_delete).performClick();
        confirm();
        assertEquals("共1条记录", count(history));
        assertFalse(new File(entries.get(0).getFilePath()).exists());
        history.findViewById(R.id.tv_clear_all).performClick();
        confirm();
        assertEquals("共0条记录", count(history));
        assertEquals(View.VISIBLE, history.findViewById(R.id.ll_empty).getVisibility());
        assertTrue(new VoiceHistoryManager(home).getHistoryList().isEmpty());
    }
}

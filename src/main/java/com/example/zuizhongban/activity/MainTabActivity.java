/*
 * Hosts three fragment pages behind a tab bar and holds all the state of the home page's voice
 * workflow. A recording starts with a RecordEvent posted to SoundService over EventBus and ends
 * with a RequestEvent that carries the file. After ReviewUnlockManager grants a permit, the file
 * is uploaded to changeVoice, and the answer is moderated before it becomes successFile. Playback
 * posts PlaySoundEvent and sending arms the AudioFocusHandler; PlaybackStateEvent reports back.
 * Every state change ends in voiceStateChanged, which redraws MainFragment and broadcasts the same
 * state to the floating window, whose commands come back through the floatingCommands receiver.
 */
package com.example.zuizhongban.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.example.zuizhongban.ApiCompatHelper;
import com.example.zuizhongban.MainFragment;
import com.example.zuizhongban.MyApplication;
import com.example.zuizhongban.R;
import com.example.zuizhongban.bean.MainBean;
import com.example.zuizhongban.flow.FloatingWindowService;
import com.example.zuizhongban.flow.PlaySoundEvent;
import com.example.zuizhongban.flow.PlaybackStateEvent;
import com.example.zuizhongban.flow.RecordEvent;
import com.example.zuizhongban.flow.RequestEvent;
import com.example.zuizhongban.flow.SoundService;
import com.example.zuizhongban.util.AudioFileFormat;
import com.example.zuizhongban.util.AudioModerationChecker;
import com.example.zuizhongban.util.ReviewUnlockManager;
import com.example.zuizhongban.util.SendAppChoices;
import com.example.zuizhongban.util.SendAppPicker;
import com.example.zuizhongban.util.SendAppPreferences;
import com.example.zuizhongban.util.SendGuidePreferences;
import com.example.zuizhongban.util.TabViewPagerAdapter;
import com.example.zuizhongban.util.ThemeSystemBars;
import com.example.zuizhongban.util.Toast;
import com.example.zuizhongban.util.VipStartupDialog;
import com.example.zuizhongban.util.VoiceModerationManager;
import com.example.zuizhongban.voice.AudioFocusHandler;
import com.example.zuizhongban.voice.VipLimitManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.gyf.barlibrary.ImmersionBar;
import com.lqr.audio.AudioRecordManager;
import com.zhouyou.http.EasyHttp;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The main screen: the home page, the voice packs and the mine page over a tab bar. It is also the home page's
 * hub: it drives the recorder and the player (SoundService, through EventBus), the conversion, the send into a
 * chat app and the floating window, and MainFragment draws from its state.
 */
public class MainTabActivity extends AppCompatActivity {
    private static final String TAG = "MainTabActivity";
    /**
     * Each row holds the {container, icon, label} ids of one tab, and the row index equals the
     * ViewPager page index, so selectTab indexes it directly. A new page needs a matching row.
     */
    private static final int[][] TABS = {{R.id.ll_1, R.id.iv1, R.id.tv1}, {R.id.ll_21, R.id.iv21, R.id.tv21},
            {R.id.ll_3, R.id.iv3, R.id.tv3}};
    /**
     * onRequestPermissionsResult matches this code and ignores every other request code.
     */
    private static final int REQUEST_RECORD_AUDIO = 1002;
    /** The recorder keeps nothing shorter than a second. */
    private static final long MIN_RECORD_MS = 1000;
    /** A stopped recording whose file has not arrived by then counts as failed. */
    private static final long RECORD_RESULT_TIMEOUT_MS = 5000;
    /**
     * installedQq tries these in order, and the first one with a launch intent becomes the send
     * target when the user picked the first entry.
     */
    private static final String[] QQ_PACKAGES = {"com.tencent.mobileqq", "com.tencent.qqlite", "com.tencent.tim",
            "com.tencent.qq", "com.tencent.qqmusic", "com.tencent.mobileqqi"};

    private ViewPager vpMain;
    /**
     * Dialogs shown through showInAppDialog. Each one removes itself on dismiss, and onDestroy
     * dismisses whatever is left.
     */
    private final List<Dialog> inAppDialogs = new ArrayList<>();
    /**
     * Runs on the main looper. Network callbacks post their outcome through it, so the state
     * fields below are only touched on the main thread; it also schedules recordWatchdog.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // ---- role, recording and result (read and written by MainFragment)
    public MainBean mSelectBean;
    /** The last finished recording, and the converted result of it. */
    public File recordFile;
    public File successFile;
    public boolean isRecord;
    /** Set by the home page's finger-up: the stop came from the home page. */
    public boolean isHere;
    /**
     * Set by requestPermission and cleared only when the REQUEST_RECORD_AUDIO result arrives.
     */
    public boolean isRequestingPermission;
    public boolean isAudioModerationPassed;
    /** The main instance: it holds audio focus and plays an armed result when a chat app starts recording. */
    public AudioFocusHandler audioFocusHandler;

    /**
     * Decides who converts a finished recording: the home page does it on RECORD_SUCCESS, and this
     * activity does it for a recording from the floating window.
     */
    private boolean recordingFromHome = true;
    /**
     * Set while the finger rests off the button. A stop with this flag set becomes a cancel
     * instead of awaiting a file.
     */
    private boolean recordCancelPending;
    /**
     * True from a normal stopRecord until the RequestEvent or the watchdog. onRequestEvent drops
     * events while both this and isRecord are false.
     */
    private boolean awaitingRecording;
    /**
     * Taken from elapsedRealtime, so the held time ignores wall-clock changes. Example: a start at
     * 10000 and a stop at 10600 give 600 ms, which is below MIN_RECORD_MS.
     */
    private long recordStartedAt;
    /**
     * Fires RECORD_RESULT_TIMEOUT_MS after a normal stop if no file has arrived. Every path that
     * ends or restarts a recording removes it first, so a stale watchdog cannot fail a later
     * recording.
     */
    private final Runnable recordWatchdog = () -> recordFailed("录音失败，请重试");

    // ---- conversion and feedback
    private boolean converting;
    /**
     * Remembered so that retryVoiceAction repeats the conversion with the same floating flag
     * passed to ReviewUnlockManager.
     */
    private boolean lastConversionFloating;
    /**
     * True only after a denial or a failure that pressing retry can repeat. upload and
     * recordFailed clear it.
     */
    private boolean conversionRetryable;
    /**
     * Text of the home page's feedback row, and the floating window's status when not null. null
     * hides the row.
     */
    private String feedback;
    private boolean feedbackError;

    // ---- playback and send
    private boolean playbackActive;
    private boolean playbackPaused;
    /**
     * Path of the armed result; not null means a send is pending. sendPlaybackStarted records
     * whether that result has already begun playing.
     */
    private String sendPendingPath;
    private boolean sendPlaybackStarted;

    // ---- floating window
    private final List<MainBean> floatingRoles = new ArrayList<>();
    /**
     * Changed only by setPurchasePageVisible. showFloatingWindow reads it to open the window
     * blocked.
     */
    private boolean purchasePageVisible;
    /** The window was hidden for the purchase page and is to come back after it. */
    private boolean floatingBlocked;
    /**
     * Receives FloatingWindowService.ACTION_COMMAND broadcasts. It is registered in onCreate and
     * unregistered in onDestroy, and it runs on the main thread, so onFloatingCommand may change
     * state directly.
     */
    private final BroadcastReceiver floatingCommands = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onFloatingCommand(intent.getStringExtra(FloatingWindowService.EXTRA_COMMAND), intent.getStringExtra("nick"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        ThemeSystemBars.apply(this);
        ImmersionBar.with(this).init();
        vpMain = findViewById(R.id.vp_main);
        List<Fragment> pages = new ArrayList<>();
        pages.add(new MainFragment());
        pages.add(new com.example.zuizhongban.voice.VoicePackFragment());
        pages.add(new com.example.zuizhongban.MsgFragment());
        // Keeps every page alive, so homePage() still finds MainFragment while another tab is
        // showing.
        vpMain.setOffscreenPageLimit(pages.size());
        vpMain.setAdapter(new TabViewPagerAdapter(getSupportFragmentManager(), pages));
        // Keeps the tab styling in step with swipes; the taps below only change the page and rely
        // on this listener.
        vpMain.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        findViewById(R.id.ll_1).setOnClickListener(v -> vpMain.setCurrentItem(0));
        findViewById(R.id.ll_21).setOnClickListener(v -> vpMain.setCurrentItem(1));
        findViewById(R.id.ll_3).setOnClickListener(v -> vpMain.setCurrentItem(2));
        // onPageSelected does not fire for the page shown first, so the first tab is styled by
        // hand.
        selectTab(0);
        new VipStartupDialog(this).checkAndShow();

        // The recorder and the player live in SoundService; RECORD_START events are lost unless it runs.
        startSoundService();
        // Created before the command receiver is registered, because a floating "send" command
        // arms this handler.
        audioFocusHandler = AudioFocusHandler.createMainInstance(this);
        EventBus.getDefault().register(this);
        IntentFilter commands = new IntentFilter(FloatingWindowService.ACTION_COMMAND);
        // Android 13 and later need an export flag on a runtime receiver, and
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app. Releases before Android 8
        // take the plain registerReceiver call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ApiCompatHelper.registerReceiver(this, floatingCommands, commands,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Context.RECEIVER_NOT_EXPORTED : 0);
        } else {
            registerReceiver(floatingCommands, commands);
        }
    }

    /** Re-entered after a login (CLEAR_TOP | SINGLE_TOP): the roles and the free-trial line change with the user. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent calls return the login's intent instead of the one this screen was
        // created with.
        setIntent(intent);
        MainFragment home = homePage();
        if (home != null) {
            home.refreshVoiceList();
            home.refreshTrialCountDisplay();
        }
        // Pushes the new state to the floating window as well, not only to the home page.
        voiceStateChanged();
    }

    /** Styles every tab as unselected. */
    private void setAll() {
        // The unselected look: no background, icon not selected, secondary text color. selectTab
        // applies it to all tabs before highlighting one.
        int normal = ContextCompat.getColor(this, R.color.text_secondary);
        for (int[] tab : TABS) {
            ((LinearLayout) findViewById(tab[0])).setBackground(null);
            findViewById(tab[1]).setSelected(false);
            ((TextView) findViewById(tab[2])).setTextColor(normal);
        }
    }

    private void selectTab(int position) {
        setAll();
        // A position outside TABS leaves every tab unselected instead of throwing.
        if (position < 0 || position >= TABS.length) return;
        findViewById(TABS[position][0]).setBackgroundResource(R.drawable.nav_item_selected_bg);
        findViewById(TABS[position][1]).setSelected(true);
        ((TextView) findViewById(TABS[position][2])).setTextColor(ContextCompat.getColor(this, R.color.tv_select));
    }

    /** The home page (page 0), also after the fragment manager restored it. */
    private MainFragment homePage() {
        // Searches the fragment manager instead of the list built in onCreate. After recreation
        // the manager holds restored instances, not those new ones. The result is null before the
        // fragment is attached.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MainFragment) return (MainFragment) fragment;
        }
        return null;
    }

    /** Shows a dialog of this screen at once while the screen lives; it is dismissed with the screen. */
    public void showInAppDialog(Dialog dialog) {
        showInAppDialog(dialog, null);
    }

    public void showInAppDialog(Dialog dialog, DialogInterface.OnDismissListener onDismiss) {
        // Refused once the screen is finishing or destroyed, because a dialog cannot show on a
        // window that is going away.
        if (dialog == null || isFinishing() || isDestroyed()) return;
        inAppDialogs.add(dialog);
        // Replaces any dismiss listener already set on the dialog, so callers must pass theirs as
        // onDismiss.
        dialog.setOnDismissListener(d -> {
            inAppDialogs.remove(dialog);
            if (onDismiss != null) onDismiss.onDismiss(d);
        });
        dialog.show();
    }

    // =====================================================================================================
    // Recording (the home page's hold-to-record button, and the floating window's)

    private void startSoundService() {
        // On Android 8 and later startService throws IllegalStateException while the app is in the
        // background. The failure is only logged, so events posted afterwards may reach no
        // service.
        try {
            startService(new Intent(this, SoundService.class));
        } catch (IllegalStateException e) {
            Log.e(TAG, "SoundService not started", e);
        }
    }

    /** Starts a recording from the home page; false (the gesture is refused) while converting or recording. */
    public boolean startHomeRecord() {
        return beginRecord(true);
    }

    private boolean beginRecord(boolean fromHome) {
        // A false return refuses the gesture. The floating command path turns it into a toast, and
        // the home page keeps its button idle.
        if (converting || isRecord) return false;
        // A result that is playing and a send that is armed are both stopped, so neither carries
        // on while the new recording is made.
        stopCurrentPlayback();
        cancelPendingSend();
        startSoundService();
        File dir = new File(getFilesDir(), "records");
        // A failed mkdirs fails before isRecord is set, so no RECORD_START is ever posted.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            recordFailed("无法创建录音目录");
            return false;
        }
        // The flags are reset before RECORD_START is posted, so the new recording starts clean and
        // cannot be cancelled by a slide left over from the last one.
        isRecord = true;
        isHere = false;
        recordingFromHome = fromHome;
        recordCancelPending = false;
        awaitingRecording = false;
        handler.removeCallbacks(recordWatchdog);
        recordStartedAt = SystemClock.elapsedRealtime();
        setFeedback(null, false);
        // SoundService gets the directory to write into. The finished file comes back as a
        // RequestEvent.
        EventBus.getDefault().post(new RecordEvent(RecordEvent.RECORD_START, dir.getAbsolutePath(), this));
        voiceStateChanged();
        return true;
    }

    /** The finger slid off the button: releasing now cancels. */
    public void willCancelRecord() {
        // Acts once per slide: repeated calls while the cancel is already pending do nothing.
        if (!isRecord || recordCancelPending) return;
        recordCancelPending = true;
        AudioRecordManager.getInstance(getApplicationContext()).willCancelRecord();
        setFeedback("松开手指，取消录音", true);
        voiceStateChanged();
    }

    public void continueRecord() {
        if (!isRecord || !recordCancelPending) return;
        recordCancelPending = false;
        AudioRecordManager.getInstance(getApplicationContext()).continueRecord();
        setFeedback(null, false);
        voiceStateChanged();
    }

    /**
     * Finger up. A cancelled or too-short recording never produces a file, so it fails at once; otherwise the
     * file is awaited (RequestEvent) and the wait is bounded.
     */
    public void stopRecord() {
        if (!isRecord) return;
        isRecord = false;
        // The cancel flag is read before it is cleared, so the branch below follows the state at
        // finger-up.
        boolean cancelled = recordCancelPending;
        recordCancelPending = false;
        // Example: held 800 ms is below MIN_RECORD_MS and fails as too short; held 1500 ms goes to
        // the wait for the file.
        long held = SystemClock.elapsedRealtime() - recordStartedAt;
        // RECORD_STOP is posted on every branch, so the recorder always stops. The cancel and
        // too-short branches then fail at once, because no file will come for them.
        EventBus.getDefault().post(new RecordEvent(RecordEvent.RECORD_STOP, null, this));
        if (cancelled) {
            recordFailed(null);
            Toast.makeText(this, "已取消录音", Toast.LENGTH_SHORT).show();
        } else if (held < MIN_RECORD_MS) {
            recordFailed("录音时间太短，请按住说话至少1秒");
        } else {
            // The wait is bounded: with no RequestEvent within RECORD_RESULT_TIMEOUT_MS,
            // recordWatchdog calls recordFailed.
            awaitingRecording = true;
            handler.postDelayed(recordWatchdog, RECORD_RESULT_TIMEOUT_MS);
            setFeedback(null, false);
            voiceStateChanged();
        }
    }

    /** Drops a running recording without a file; after stopRecord the recorder ignores it. */
    public void destroyRecord() {
        AudioRecordManager.getInstance(getApplicationContext()).destroyRecord();
    }

    public boolean isRecordingFromHome() {
        return recordingFromHome;
    }

    /**
     * Common end of a failed recording. It clears the waiting flags and the watchdog, posts
     * RECORD_FAILED and marks the state not retryable, since no file exists. A null message (a
     * cancel) clears the row.
     */
    private void recordFailed(String message) {
        awaitingRecording = false;
        isRecord = false;
        handler.removeCallbacks(recordWatchdog);
        EventBus.getDefault().post(new RecordEvent(RecordEvent.RECORD_FAILED, null, this));
        setFeedback(message, true);
        conversionRetryable = false;
        voiceStateChanged();
    }

    /** SoundService finished a recording (also one that reached the maximum length while still held). */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestEvent(RequestEvent event) {
        // Drops late or repeated events: after a failure or a timeout both flags are already
        // false.
        if (!awaitingRecording && !isRecord) return;
        awaitingRecording = false;
        isRecord = false;
        recordCancelPending = false;
        handler.removeCallbacks(recordWatchdog);
        File file = event.getUrl() == null ? null : new File(event.getUrl());
        // A missing file, or one of at most 44 bytes, counts as empty. Example: a file of 44 bytes
        // fails, and one of 45 bytes is kept.
        if (file == null || !file.isFile() || file.length() <= 44) {
            recordFailed("录音文件为空，请重新录音");
            return;
        }
        // The earlier recording is deleted when replaced, unless it is the same path as the new
        // one.
        if (recordFile != null && !recordFile.equals(file)) recordFile.delete();
        recordFile = file;
        EventBus.getDefault().post(new RecordEvent(RecordEvent.RECORD_SUCCESS, recordFile.getAbsolutePath(), this));
        // The home page converts its own recordings on SUCCESS; the floating window's are converted here.
        if (!recordingFromHome) convert(true);
        // Redraws after any conversion started above has already set converting.
        voiceStateChanged();
    }

    public void requestPermission() {
        // Set before the request, so callers can tell a permission dialog is on screen.
        isRequestingPermission = true;
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_RECORD_AUDIO) return;
        isRequestingPermission = false;
        // An empty grantResults, as from an interrupted request, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        Toast.makeText(this, granted ? "已获得录音权限，请按住录音" : "需要录音权限才能录音变声", Toast.LENGTH_SHORT).show();
    }

    // =====================================================================================================
    // Conversion with the chosen role

    /** Converts recordFile with mSelectBean (the home page calls it when a recording arrives). */
    public void requestRecord() {
        // Home page conversions always pass floating=false to ReviewUnlockManager.
        convert(false);
    }

    public boolean isConvertingVoice() {
        return converting;
    }

    /**
     * ReviewUnlockManager decides first (paid, free trial, review unlock, or denied); the permit is kept only
     * when a result arrives and passes moderation, otherwise it is given back.
     */
    private void convert(boolean floating) {
        // Ignores calls while a conversion runs, which covers a retry pressed twice.
        if (converting) return;
        lastConversionFloating = floating;
        // A missing role or recording is reported without a retry, since trying again changes
        // nothing until the user picks a role or records.
        if (mSelectBean == null || recordFile == null || !recordFile.exists()) {
            setFeedback(mSelectBean == null ? "请先选择变声角色" : "请先按住录音", true);
            conversionRetryable = false;
            voiceStateChanged();
            return;
        }
        // Captured now, so a role or a recording that changes while the permit is decided does not
        // change this conversion.
        final File source = recordFile;
        final MainBean role = mSelectBean;
        ReviewUnlockManager.beginConversion(this, floating, new ReviewUnlockManager.Callback() {
            @Override
            public void onReady(ReviewUnlockManager.ConversionPermit permit) {
                upload(permit, source, role);
            }

            @Override
            public void onDenied(String message) {
                Toast.makeText(MainTabActivity.this, message, Toast.LENGTH_SHORT).show();
                setFeedback(message, true);
                // Denials are retryable, so canRetryVoiceAction offers the same conversion again.
                conversionRetryable = true;
                voiceStateChanged();
            }
        });
    }

    private void upload(ReviewUnlockManager.ConversionPermit permit, File source, MainBean role) {
        converting = true;
        conversionRetryable = false;
        // The previous result is deleted before the upload, and the moderation flag is reset.
        // canPlayCurrentResult therefore stays false until a new result passes moderation.
        if (successFile != null) successFile.delete();
        successFile = null;
        isAudioModerationPassed = false;
        setFeedback("正在变声（" + role.getName() + "）…", false);
        voiceStateChanged();

        // Multipart form with the role's nick and the recording as an audio/wav file part.
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("nick", role.getNick())
                .addFormDataPart("file", source.getName(), RequestBody.create(source, MediaType.parse("audio/wav")));
        Request.Builder request = new Request.Builder()
                .url(HttpUrl.get(EasyHttp.getBaseUrl()).resolve("changeVoice"))
                .post(body.build());
        // The bearer token is added only when a user with a token is signed in; otherwise the
        // request goes out without it.
        if (MyApplication.mUserData != null && MyApplication.mUserData.authon != null) {
            request.header("Authorization", "Bearer " + MyApplication.mUserData.authon);
        }
        File resultDir = new File(getFilesDir(), "converted");
        // OkHttp runs these callbacks off the main thread, so every outcome is posted to handler
        // before any field changes.
        EasyHttp.getOkHttpClient().newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                handler.post(() -> conversionFailed(permit, "网络连接失败，请检查网络"));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // try-with-resources closes the body. A null body is read as an empty array.
                try (ResponseBody answer = response.body()) {
                    byte[] bytes = answer == null ? new byte[0] : answer.bytes();
                    // A non-2xx answer fails with the server's own message or with its status
                    // code.
                    if (!response.isSuccessful()) {
                        String message = serverMessage(bytes, response.code());
                        handler.post(() -> conversionFailed(permit, message));
                        return;
                    }
                    // A directory that cannot be made is thrown as IOException, so it ends in the
                    // same failure as an unreadable answer.
                    if (!resultDir.isDirectory() && !resultDir.mkdirs()) throw new IOException("无法保存变声结果");
                    // AudioFileFormat.write stores the bytes in resultDir and returns the file; an
                    // IOException from it is reported as an unrecognized result.
                    File result = AudioFileFormat.write(bytes, resultDir);
                    handler.post(() -> moderate(permit, result));
                } catch (IOException e) {
                    handler.post(() -> conversionFailed(permit, "变声结果无法识别"));
                }
            }
        });
    }

    /** The "error" (or "msg") of the server's JSON refusal, else the HTTP status. */
    private static String serverMessage(byte[] body, int code) {
        // Example: {"error":"busy"} gives "busy", {"msg":"x"} gives "x", and a plain-text 502 body
        // gives the server-error text with 502. A body that is not a JSON object throws a
        // RuntimeException, which is caught.
        try {
            JsonObject json = JsonParser.parseString(new String(body, "UTF-8")).getAsJsonObject();
            if (json.has("error")) return json.get("error").getAsString();
            if (json.has("msg")) return json.get("msg").getAsString();
        } catch (RuntimeException | IOException ignored) {
            // not JSON
        }
        return "服务器错误（" + code + "）";
    }

    /**
     * Three moderation outcomes. A pass hands the final word to the permit. A failure returns the
     * permit and is not retryable. An error is treated as a conversion failure, which is
     * retryable.
     */
    private void moderate(ReviewUnlockManager.ConversionPermit permit, File result) {
        VoiceModerationManager.getInstance(this).moderateAudio(result.getAbsolutePath(),
                new VoiceModerationManager.ModerationCallback() {
                    @Override
                    public void onModerationPassed(String audioPath) {
                        // permit.succeed takes two callbacks. The first makes the file the current
                        // result; the second gets a message, deletes the file and leaves a retry.
                        // successFile is set only in the first.
                        permit.succeed(() -> {
                            successFile = result;
                            isAudioModerationPassed = true;
                            converting = false;
                            setFeedback(null, false);
                            Toast.makeText(MainTabActivity.this, "变声完成", Toast.LENGTH_SHORT).show();
                            conversionEnded();
                        }, message -> {
                            result.delete();
                            converting = false;
                            setFeedback(message, true);
                            conversionRetryable = true;
                            conversionEnded();
                        });
                    }

                    @Override
                    public void onModerationFailed(String audioPath, String reason) {
                        // conversionRetryable stays false from upload, so a moderation refusal
                        // offers no retry.
                        permit.cancel();
                        result.delete();
                        converting = false;
                        setFeedback(AudioModerationChecker.buildModerationFailureMessage(reason), true);
                        conversionEnded();
                    }

                    @Override
                    public void onModerationError(String audioPath, String error) {
                        // The file is deleted before conversionFailed returns the permit and marks
                        // the failure retryable.
                        result.delete();
                        conversionFailed(permit, "音频审核失败：" + error);
                    }
                });
    }

    private void conversionFailed(ReviewUnlockManager.ConversionPermit permit, String message) {
        // Each failure path returns the permit through cancel, here or in onModerationFailed.
        permit.cancel();
        converting = false;
        setFeedback("变声失败：" + message, true);
        conversionRetryable = true;
        conversionEnded();
    }

    /**
     * Runs after every outcome: it refreshes the home page's trial count, then redraws and tells
     * the floating window.
     */
    private void conversionEnded() {
        MainFragment home = homePage();
        if (home != null) home.refreshTrialCountDisplay();
        voiceStateChanged();
    }

    /** Runs the failed conversion again with the same recording (and the role chosen now). */
    public void retryVoiceAction() {
        // convert reads mSelectBean again, so a retry uses the role chosen now.
        if (canRetryVoiceAction()) convert(lastConversionFloating);
    }

    public boolean canRetryVoiceAction() {
        // A retry needs the recording still on disk and no recording or conversion running.
        return conversionRetryable && !converting && !isRecord && recordFile != null && recordFile.exists();
    }

    // ---- feedback row (home_voice_feedback; null hides it)

    private void setFeedback(String text, boolean error) {
        // feedbackError can be true only with text, so clearing the text also clears the error
        // look.
        feedback = text;
        feedbackError = text != null && error;
    }

    public String getHomeVoiceFeedback() {
        return feedback;
    }

    public boolean isVoiceFeedbackError() {
        return feedback != null && feedbackError;
    }

    public boolean isVoiceFeedbackBusy() {
        return converting;
    }

    /** Redraws the home page's result actions and tells the floating window. */
    private void voiceStateChanged() {
        // With no attached home page, only the floating window is updated.
        MainFragment home = homePage();
        if (home != null) home.refreshResultActions();
        pushFloatingState();
    }

    // =====================================================================================================
    // Playback of the result

    public boolean canPlayCurrentResult() {
        // Every condition must hold. An unmoderated result, or a recording or conversion in
        // progress, disables play, and send too, through canSendCurrentResult.
        return successFile != null && successFile.exists() && isAudioModerationPassed && !converting && !isRecord;
    }

    public boolean isCurrentPlaybackActive() {
        return playbackActive;
    }

    public boolean isCurrentPlaybackPaused() {
        return playbackActive && playbackPaused;
    }

    /** Play, pause (1) or resume (2) the result; a new play counts against the daily play limit. */
    public void toggleCurrentPlayback() {
        String path = successFile == null ? null : successFile.getAbsolutePath();
        // While the result plays, a press only toggles it: mode 1 pauses and mode 2 resumes. This
        // branch skips the limit, so pauses and resumes are not counted.
        if (playbackActive && path != null) {
            EventBus.getDefault().post(new PlaySoundEvent(path, playbackPaused ? 2 : 1));
            return;
        }
        if (!canPlayCurrentResult()) return;
        // A fresh play must pass the daily limit; the usage is recorded only after the play event
        // is posted.
        kotlin.Pair<Boolean, String> allowed = VipLimitManager.Companion.getInstance(this).canPlayAudio();
        if (!allowed.getFirst()) {
            Toast.makeText(this, allowed.getSecond(), Toast.LENGTH_LONG).show();
            return;
        }
        startSoundService();
        EventBus.getDefault().post(new PlaySoundEvent(path));
        VipLimitManager.Companion.getInstance(this).recordPlayUsage();
    }

    private void stopCurrentPlayback() {
        // PlaySoundEvent(null) stops playback. It is posted only when this screen knows a playback
        // of the result is active.
        if (playbackActive) EventBus.getDefault().post(new PlaySoundEvent(null));
    }

    /** SoundService's state of a playback; only the result's path concerns this screen. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlaybackStateEvent(PlaybackStateEvent event) {
        if (event.path == null) return;
        // An active event for the armed path marks the start of the send, and the next inactive
        // event ends it by clearing the pending path. An inactive event before any start leaves
        // the send pending.
        if (event.path.equals(sendPendingPath)) {
            // The armed result played into the chat app: the send is done.
            if (event.active) {
                sendPlaybackStarted = true;
            } else if (sendPlaybackStarted) {
                sendPendingPath = null;
                sendPlaybackStarted = false;
            }
        }
        // Only the current result's path changes the play flags; events for other paths leave them
        // as they are.
        if (successFile != null && event.path.equals(successFile.getAbsolutePath())) {
            playbackActive = event.active;
            // Paused counts only while active, so a stopped playback never reads as paused.
            playbackPaused = event.active && event.paused;
            if (event.failed) Toast.makeText(this, "播放失败", Toast.LENGTH_SHORT).show();
        }
        // Redraws for every event that has a path, also for paths other than the result.
        voiceStateChanged();
    }

    // =====================================================================================================
    // Role selection

    /** Remembers the chosen role (read back as "voice_settings"/"current_voice_type") and tells the floating window. */
    public void syncVoiceSelection() {
        // Without a chosen role nothing is saved or sent.
        if (mSelectBean == null) return;
        getSharedPreferences("voice_settings", MODE_PRIVATE).edit()
                .putString("current_voice_type", mSelectBean.getName())
                .apply();
        // A showing window gets the roles again, so its selection matches the home page.
        if (FloatingWindowService.isShowing()) sendToFloatingWindow(FloatingWindowService.ACTION_ROLES);
        pushFloatingState();
    }

    // =====================================================================================================
    // Sending the result into a chat app: the result is armed on the audio-focus handler, the chat app is opened,
    // and when it takes audio focus to record a voice message the result plays once through SoundService.

    public boolean canSendCurrentResult() {
        // Sending needs the same conditions as playing.
        return canPlayCurrentResult();
    }

    public boolean isCurrentSendPending() {
        return sendPendingPath != null;
    }

    /** The home page's 发送 button: cancels a pending send, else asks where to send. */
    public void sendCurrentHomeResult() {
        // A second press while a send is armed disarms it instead of opening the chooser.
        if (isCurrentSendPending()) {
            cancelPendingSend();
            Toast.makeText(this, "已取消发送", Toast.LENGTH_SHORT).show();
            voiceStateChanged();
            return;
        }
        if (!canSendCurrentResult()) {
            Toast.makeText(this, "请先录音并完成变声", Toast.LENGTH_SHORT).show();
            return;
        }
        // The send limit is checked before the dialog and again in deliver, which runs only after
        // the dialogs close.
        if (!sendAllowed()) return;
        View root = getLayoutInflater().inflate(R.layout.dialog_send_choice, null);
        Dialog dialog = sheet(root);
        // The first callback delivers to a preset app; the second closes this sheet and opens the
        // full app picker.
        SendAppChoices.bind(root, (packageName, appName) -> {
            dialog.dismiss();
            chooseSendTarget(packageName, appName);
        }, () -> {
            dialog.dismiss();
            showSendAppPicker();
        });
        root.findViewById(R.id.btn_cancel).setOnClickListener(v -> dialog.dismiss());
        showInAppDialog(dialog);
    }

    private boolean sendAllowed() {
        kotlin.Pair<Boolean, String> allowed = VipLimitManager.Companion.getInstance(this).canSendAudio();
        if (!allowed.getFirst()) Toast.makeText(this, allowed.getSecond(), Toast.LENGTH_LONG).show();
        return allowed.getFirst();
    }

    private void showSendAppPicker() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(SendAppPicker.createView(this, (packageName, appName) -> {
            dialog.dismiss();
            // Only a real package is remembered; a null package takes the launcher path in
            // deliver.
            if (packageName != null) SendAppPreferences.remember(this, packageName);
            chooseSendTarget(packageName, appName);
        }, dialog::dismiss));
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        showInAppDialog(dialog);
    }

    /** Shows the how-to guide first unless the user turned it off (today / never). */
    private void chooseSendTarget(String packageName, String appName) {
        // Goes straight to delivery when SendGuidePreferences says the guide is off.
        if (!SendGuidePreferences.shouldShow(this)) {
            deliver(packageName, appName);
            return;
        }
        Dialog guide = sheet(getLayoutInflater().inflate(R.layout.dialog_voice_share_guide, null));
        ((TextView) guide.findViewById(R.id.tv_send_instructions)).setText(SendAppPicker.instructions(packageName, appName));
        // Each row pairs a button with the preference value it stores. Every choice, ALWAYS
        // included, then delivers.
        int[][] choices = {{R.id.send_guide_confirm, SendGuidePreferences.ALWAYS},
                {R.id.send_guide_today, SendGuidePreferences.TODAY}, {R.id.send_guide_never, SendGuidePreferences.NEVER}};
        for (int[] choice : choices) {
            guide.findViewById(choice[0]).setOnClickListener(v -> {
                SendGuidePreferences.rememberChoice(this, choice[1]);
                guide.dismiss();
                deliver(packageName, appName);
            });
        }
        // Cancel closes the guide without delivering and without storing a choice.
        guide.findViewById(R.id.send_guide_cancel).setOnClickListener(v -> guide.dismiss());
        showInAppDialog(guide);
    }

    /** Arms the result and opens the target app (null package: back to the launcher, the user opens it). */
    private void deliver(String packageName, String appName) {
        // Checked again because the result, or the remaining sends, may have changed while the
        // dialogs were open.
        if (!canSendCurrentResult() || !sendAllowed()) return;
        String target = packageName;
        // The first entry of QQ_PACKAGES stands for all of them: target becomes whichever listed
        // package is installed, or null.
        if ("com.tencent.mobileqq".equals(packageName)) target = installedQq();
        // Only a named package must be installed. A null package skips this check and opens the
        // launcher.
        if (packageName != null && (target == null || getPackageManager().getLaunchIntentForPackage(target) == null)) {
            Toast.makeText(this, "未安装" + appName + "，请先安装" + appName + "应用", Toast.LENGTH_SHORT).show();
            return;
        }
        // The result is armed before the target app opens, so the audio focus request from its
        // recorder finds it ready.
        armSend();
        if (packageName == null) {
            startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (tryOpenApp(target, appName)) {
            Toast.makeText(this, "请在" + appName + "中按住说话发送语音", Toast.LENGTH_LONG).show();
        } else {
            // If the app cannot be opened, the send is disarmed, so no armed result is left
            // behind.
            cancelPendingSend();
            Toast.makeText(this, "无法打开" + appName, Toast.LENGTH_SHORT).show();
        }
        // Usage is counted only when the send is still pending, so a failed open costs nothing.
        if (isCurrentSendPending()) VipLimitManager.Companion.getInstance(this).recordSendUsage();
        voiceStateChanged();
    }

    private String installedQq() {
        for (String pkg : QQ_PACKAGES) {
            if (getPackageManager().getLaunchIntentForPackage(pkg) != null) return pkg;
        }
        return null;
    }

    /**
     * Callers make sure successFile is set, through canSendCurrentResult. sendPlaybackStarted is
     * reset, so the next active event for this path marks the start of the send.
     */
    private void armSend() {
        String path = successFile.getAbsolutePath();
        audioFocusHandler.setRecordFileOneTime(path);
        audioFocusHandler.setNotMe(false);
        sendPendingPath = path;
        sendPlaybackStarted = false;
    }

    private void cancelPendingSend() {
        if (sendPendingPath == null) return;
        // If the armed result already plays into the chat app, that playback is stopped as well.
        if (sendPlaybackStarted) EventBus.getDefault().post(new PlaySoundEvent(null));
        audioFocusHandler.clearRecordFile();
        sendPendingPath = null;
        sendPlaybackStarted = false;
    }

    /** Opens an installed app by its launch intent; false when it has none (not installed). */
    public boolean tryOpenApp(String packageName, String appName) {
        // Returns false both when there is no launch intent and when starting the activity throws.
        Intent launch = getPackageManager().getLaunchIntentForPackage(packageName);
        if (launch == null) return false;
        try {
            startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.w(TAG, "cannot open " + appName, e);
            return false;
        }
    }

    /** A dialog of this screen with the given content, without title, at most 360dp wide. */
    private Dialog sheet(View content) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        float density = getResources().getDisplayMetrics().density;
        // The width is the smaller of 360dp and the screen width minus 32dp. Example: density 3 on
        // a 1080 px screen gives min(1080, 984) = 984 px.
        window.setLayout(Math.min(Math.round(360 * density),
                getResources().getDisplayMetrics().widthPixels - Math.round(32 * density)),
                WindowManager.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    // =====================================================================================================
    // Floating window (FloatingWindowService shows it; commands and state go by broadcast)

    /** Logged in and holding the floating entitlement (else the login or purchase page opens). */
    public boolean requireFloatingVip() {
        // Signed out opens the login page; signed in without the floating entitlement opens the
        // purchase page. Both return false.
        if (MyApplication.mUserData == null) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, SmsLoginActivity.class));
            return false;
        }
        if (!MyApplication.mUserData.isFloatingActive()) {
            Toast.makeText(this, "悬浮窗需开通专项套餐或永久VIP", Toast.LENGTH_SHORT).show();
            BecomeMemberActivity.startForFloating(this);
            return false;
        }
        return true;
    }

    public void showFloatingWindow() {
        if (!requireFloatingVip()) return;
        // While the purchase page is in front, the window is opened blocked, and floatingBlocked
        // brings it back afterwards.
        floatingBlocked = purchasePageVisible;
        sendToFloatingWindow(purchasePageVisible ? FloatingWindowService.ACTION_BLOCK : FloatingWindowService.ACTION_SHOW);
        pushFloatingState();
    }

    public void resetFloatingWindow() {
        sendToFloatingWindow(FloatingWindowService.ACTION_RESET);
        pushFloatingState();
    }

    public boolean isFloatingWindowShowing() {
        return FloatingWindowService.isShowing();
    }

    /** Keeps the roles for the window (the same objects the home page shows) and updates a showing window. */
    public void updateFloatingWindowData(List<MainBean> voiceList) {
        // Copies the references, so selectRole changes the same objects the home page shows. A
        // null list clears the roles.
        floatingRoles.clear();
        if (voiceList != null) floatingRoles.addAll(voiceList);
        if (FloatingWindowService.isShowing()) sendToFloatingWindow(FloatingWindowService.ACTION_ROLES);
    }

    /** While the purchase page is in front the window is hidden; afterwards it returns if still entitled. */
    public void setPurchasePageVisible(boolean visible) {
        purchasePageVisible = visible;
        // Blocks only a window that is showing, and floatingBlocked remembers to restore it.
        if (visible && FloatingWindowService.isShowing()) {
            floatingBlocked = true;
            sendToFloatingWindow(FloatingWindowService.ACTION_BLOCK);
        } else if (!visible && floatingBlocked) {
            floatingBlocked = false;
            boolean entitled = MyApplication.mUserData != null && MyApplication.mUserData.isFloatingActive();
            sendToFloatingWindow(entitled ? FloatingWindowService.ACTION_UNBLOCK : FloatingWindowService.ACTION_HIDE);
        }
    }

    private void sendToFloatingWindow(String action) {
        try {
            // The state goes along: a window that is only now created has missed the broadcasts.
            startService(floatingState(new Intent(this, FloatingWindowService.class).setAction(action)
                    .putExtra(FloatingWindowService.EXTRA_ROLES, new Gson().toJson(floatingRoles))));
        } catch (IllegalStateException e) {
            // A service start refused in the background is only logged; the window then does not
            // get this action.
            Log.e(TAG, "floating window not reached", e);
        }
    }

    private void onFloatingCommand(String command, String nick) {
        if (command == null) return;
        switch (command) {
            case "record_start":
                // The window cannot ask for the microphone; the home page's record button does.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "请先在首页按住录音，授予录音权限", Toast.LENGTH_SHORT).show();
                } else if (!beginRecord(false)) {
                    Toast.makeText(this, "正在变声，请稍候", Toast.LENGTH_SHORT).show();
                }
                break;
            case "record_stop":
                stopRecord();
                break;
            case "record_cancel":
                willCancelRecord();
                break;
            case "record_continue":
                continueRecord();
                break;
            case "play":
                toggleCurrentPlayback();
                break;
            case "send":
                sendFromFloatingWindow();
                break;
            case "retry":
                retryVoiceAction();
                break;
            case "select_role":
                selectRole(nick);
                break;
            default:
                // Unknown commands are logged and ignored.
                Log.w(TAG, "unknown floating command " + command);
        }
    }

    /** From the floating window the chat app is already open: the result is only armed (or disarmed). */
    private void sendFromFloatingWindow() {
        // Toggles the armed state. Usage is counted only when arming, and the chat app is not
        // opened.
        if (isCurrentSendPending()) {
            cancelPendingSend();
        } else if (canSendCurrentResult() && sendAllowed()) {
            armSend();
            VipLimitManager.Companion.getInstance(this).recordSendUsage();
        }
        voiceStateChanged();
    }

    private void selectRole(String nick) {
        // A null nick or a running conversion ignores the choice. If no role matches, every flag
        // is cleared and mSelectBean keeps its old role.
        if (nick == null || converting) return;
        for (MainBean role : floatingRoles) {
            role.setSelect(nick.equals(role.getNick()));
            if (role.isSelect()) mSelectBean = role;
        }
        MainFragment home = homePage();
        // The home page redraws its own selection before syncVoiceSelection saves it and tells the
        // window.
        if (home != null) home.refreshVoiceSelection(nick);
        syncVoiceSelection();
    }

    /** The state the floating window draws (only while it shows). */
    private void pushFloatingState() {
        // Broadcasts only to a showing window. A window created later gets the state through
        // sendToFloatingWindow's intent.
        if (!FloatingWindowService.isShowing()) return;
        // setPackage keeps the state broadcast inside this app.
        sendBroadcast(floatingState(new Intent(FloatingWindowService.ACTION_STATE).setPackage(getPackageName())));
    }

    private Intent floatingState(Intent intent) {
        // Status priority: the feedback text, then recording, then a pending send, then a ready
        // result, then the idle prompt. Example: recording with no feedback shows the recording
        // text.
        String status = feedback != null ? feedback
                : isRecord ? "正在录音…" : isCurrentSendPending() ? "等待聊天录音，随时可取消"
                : canPlayCurrentResult() ? "音频已就绪" : "按住录音";
        return intent.putExtra("status", status)
                .putExtra("busy", isVoiceFeedbackBusy())
                .putExtra("error", isVoiceFeedbackError())
                .putExtra("can_retry", canRetryVoiceAction())
                .putExtra("can_play", canPlayCurrentResult())
                .putExtra("playing", isCurrentPlaybackActive())
                .putExtra("paused", isCurrentPlaybackPaused())
                .putExtra("send_pending", isCurrentSendPending())
                .putExtra("recording", isRecord)
                .putExtra("nick", mSelectBean == null ? null : mSelectBean.getNick());
    }

    // =====================================================================================================

    @Override
    protected void onDestroy() {
        // Loops over a copy, because each dismiss listener removes its dialog from inAppDialogs
        // during the loop.
        for (Dialog dialog : new ArrayList<>(inAppDialogs)) {
            if (dialog.isShowing()) dialog.dismiss();
        }
        inAppDialogs.clear();
        // Drops the watchdog and the posted network outcomes, so none runs on a destroyed screen.
        handler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
        unregisterReceiver(floatingCommands);
        // The audio focus handler is stopped only when the screen is really finishing, not when it
        // is recreated for a configuration change.
        if (audioFocusHandler != null && isFinishing()) audioFocusHandler.stop();
        super.onDestroy();
    }
}

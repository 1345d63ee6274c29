package com.example.zuizhongban;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.example.zuizhongban.activity.MainTabActivity;
import com.example.zuizhongban.flow.SoundService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;


/** The home page under test: a user logged in at the stub server, the microphone, the screen and its service. */
public final class HomeTestKit {
    private static final List<Runnable> cleanups = new ArrayList<>();
    /** The last main screen launched. */
    public static ActivityController<MainTabActivity> controller;

    private HomeTestKit() {
    }

    /** Fresh process-wide state (singletons keep an earlier test's context), the stub server, a microphone. */
    public static void setUp() throws Exception {
        TestServer.get();
        reset("org.greenrobot.eventbus.EventBus", "defaultInstance");
        reset("com.example.zuizhongban.voice.VipLimitManager", "instance");
        reset("com.example.zuizhongban.voice.AudioFocusHandler", "mainInstance");
        reset("com.lqr.audio.AudioRecordManager", "instance");
        MyApplication.mUserData = null;
        Application app = ApplicationProvider.getApplicationContext();
        for (String prefs : new String[]{"voice_list_cache", "voice_settings", "voice_playback", "vip_limit_prefs"}) {
            app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().clear().commit();
        }
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int t;

            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i + 1 < size; i += 2, t++) {
                    short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * t / 16000.0));
                    buffer[offset + i] = (byte) s;
                    buffer[offset + i + 1] = (byte) (s >> 8);
                }
                return size & ~1;
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    private static void reset(String type, String field) throws Exception {
        Field f = Class.forName(type).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    public static void grantMicrophone() {
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** The main screen as the app starts it, with SoundService running as Android would start it. */
    public static MainTabActivity launch() {
        ServiceController<SoundService> service = Robolectric.buildService(SoundService.class).create().startCommand(0, 1);
        cleanups.add(service::destroy);
        ActivityController<MainTabActivity> screen = Robolectric.buildActivity(MainTabActivity.class).setup();
        cleanups.add(() -> screen.pause().stop().destroy());
        controller = screen;
        Dialog promo = ShadowDialog.getLatestDialog(); // the VIP promo a non-VIP user sees once: closed
        if (promo != null) promo.dismiss();
        return screen.get();
    }

    /** The server's roles have arrived (also after a cache: its background refresh is done). */
    public static void awaitRoles(MainTabActivity activity) {
        TestServer.waitUntil(() -> activity.mSelectBean != null && roleCount(activity) == 8);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame: the cards are laid out
    }

    public static int roleCount(MainTabActivity activity) {
        androidx.recyclerview.widget.RecyclerView rv = activity.findViewById(R.id.rv);
        return rv.getAdapter().getItemCount();
    }

    public static void touch(View view, int action, float dx, float dy) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action,
                at[0] + view.getWidth() / 2f + dx, at[1] + view.getHeight() / 2f + dy, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Holds the record button for the given time (the microphone paced by the clock), then lets go. */
    public static void hold(MainTabActivity activity, long millis) {
        View record = activity.findViewById(R.id.fl_voice);
        touch(record, MotionEvent.ACTION_DOWN, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        touch(record, MotionEvent.ACTION_UP, 0, 0);
    }

    /** Records and waits for the converted result. */
    public static void recordAndConvert(MainTabActivity activity) {
        hold(activity, 1500);
        TestServer.waitUntil(() -> activity.successFile != null || activity.isVoiceFeedbackError());
    }

    /** Runs the main looper one task at a time until the condition holds (nothing after it runs yet). */
    public static void stepUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /** Destroys what the test started, so nothing stays subscribed. */
    public static void tearDown() {
        for (Runnable cleanup : cleanups) {
            try {
                cleanup.run();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
        cleanups.clear();
        ShadowAudioRecord.clearSource();
    }
}

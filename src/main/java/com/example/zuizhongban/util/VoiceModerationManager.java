/*
 * Offers a lazily created singleton whose moderation always succeeds: moderateAudio posts
 * onModerationPassed to the main looper for any path, and the failure and error callbacks are
 * never invoked here.
 */
package com.example.zuizhongban.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class VoiceModerationManager {
    public interface ModerationCallback {
        void onModerationPassed(String audioPath);
        void onModerationFailed(String audioPath, String reason);
        void onModerationError(String audioPath, String error);
    }

    private static VoiceModerationManager instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private VoiceModerationManager() {}

    /**
     * The context argument is not used; the instance is created once under the class lock.
     */
    public static synchronized VoiceModerationManager getInstance(Context context) {
        if (instance == null) instance = new VoiceModerationManager();
        return instance;
    }

    /**
     * Has no effect.
     */
    public void setCurrentAudioRecordId(int recordId) {}

    public void moderateAudio(String audioPath, ModerationCallback callback) {
        // Posting means the callback runs later on the main thread, never inside this call; a null
        // callback is ignored.
        if (callback != null) mainHandler.post(() -> callback.onModerationPassed(audioPath));
    }

    public void release() {}
}

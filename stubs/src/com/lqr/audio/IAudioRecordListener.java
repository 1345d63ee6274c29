// Stand-in for LQRAudioRecord (com.lqr.audio), not served: the recorder's listener, called on the main thread.
package com.lqr.audio;

import android.net.Uri;

public interface IAudioRecordListener {
    /** Recording starts: show the tip view. */
    void initTipView();

    /** Last seconds before the maximum duration; counter = seconds left. */
    void setTimeoutTipView(int counter);

    /** Recording (again, after a cancel was withdrawn). */
    void setRecordingTipView();

    /** Stopped before one second: nothing is kept. */
    void setAudioShortTipView();

    /** Releasing now would cancel. */
    void setCancelTipView();

    void destroyTipView();

    void onStartRecord();

    /** The finished WAV file and its length in seconds. */
    void onFinish(Uri audioPath, int duration);

    /** Input level while recording, about 0..90 (dBFS + 90). */
    void onAudioDBChanged(int db);
}

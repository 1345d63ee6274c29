/*
 * Immutable record of one audio file's playback status, posted by the sound service when playback
 * starts, pauses, resumes or ends.
 */
package com.example.zuizhongban.flow;

public final class PlaybackStateEvent {
    public final String path;
    public final boolean active;
    public final boolean paused;
    public final boolean failed;

    public PlaybackStateEvent(String path, boolean active, boolean paused, boolean failed) {
        this.path = path;
        this.active = active;
        this.paused = paused;
        this.failed = failed;
    }
}

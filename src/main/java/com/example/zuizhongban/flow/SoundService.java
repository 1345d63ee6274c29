/*
 * Foreground service that records and plays audio in response to event-bus messages. RecordEvent
 * start and stop codes drive the AudioRecordManager, and its finish callback posts a RequestEvent
 * with the saved file path. PlaySoundEvent messages pause, resume, stop or replace a single
 * MediaPlayer, and playback changes are broadcast as PlaybackStateEvent. The player, its path and
 * the prepared and paused flags form one state that releasePlayback always resets together.
 * Callbacks from a superseded player are ignored by comparing that player with the current field.
 */
package com.example.zuizhongban.flow;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.example.zuizhongban.R;
import com.example.zuizhongban.voice.AudioFocusHandler;
import com.lqr.audio.AudioRecordManager;
import com.lqr.audio.IAudioRecordListener;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SoundService extends Service {

    private String filePath;

    private boolean isRecording;       // 是否正在录音的标记
    private MediaPlayer mediaPlayer;
    private String playingPath;
    /**
     * True only after the current player's asynchronous prepare has finished. Pause and start are
     * skipped before then, because MediaPlayer rejects them in an unprepared state.
     */
    private boolean playbackPrepared;
    /**
     * Holds the requested paused state. It can be set before preparation finishes, in which case
     * the prepared listener leaves the player unstarted.
     */
    private boolean playbackPaused;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registration must come before any RecordEvent or PlaySoundEvent is posted, or the
        // subscriber methods below never run.
        EventBus.getDefault().register(this);
        initRecordListener();
    }

    private void initRecordListener() {
        // Only the finish callback does any work here; the other callbacks are left empty on
        // purpose.
        AudioRecordManager.getInstance(this).setAudioRecordListener(new IAudioRecordListener() {
            @Override
            public void initTipView() {
                // 不需要 TipView，空实现
            }

            @Override
            public void setRecordingTipView() {
                // 不需要 TipView，空实现
            }

            @Override
            public void setCancelTipView() {
                // 不需要 TipView，空实现
            }

            @Override
            public void setAudioShortTipView() {
                // 不需要 TipView，空实现
            }

            @Override
            public void setTimeoutTipView(int counter) {
                // 超时处理，通常也不需要显示 TipView
            }

            @Override
            public void destroyTipView() {
                // 不需要销毁 TipView，空实现
            }

            @Override
            public void onStartRecord() {
                // 开始录音的回调，空实现
            }

            @Override
            public void onFinish(Uri audioPath, int recordTime) {
                // 录音完成后发送事件
                String path = audioPath != null ? audioPath.getPath() : null;
                // A null Uri or path produces no RequestEvent for that recording; only an error is
                // logged.
                if (path != null) {
                    EventBus.getDefault().post(new RequestEvent(path));
                } else {
                    Log.e("SoundService", "录音完成但audioPath为null");
                }
            }

            @Override
            public void onAudioDBChanged(int db) {
                // 录音音量变化的回调，空实现
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound, so returning null refuses binding.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 在 Android 8.0 及以上版本，需要创建通知渠道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }

        // 创建一个通知
        Notification notification = createForegroundNotification();

        // 启动前台服务
        startForeground(30001, notification);

        return START_STICKY; // 服务被杀死后尝试重启
    }

    /**
     * This runs on every start command. Creating a channel whose ID already exists updates that
     * channel instead of adding a second one.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "SOUND_SERVICE_CHANNEL";
            String channelName = "变声服务";
            String channelDescription = "变声器后台服务";
            // Low importance keeps the persistent notification silent.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(channelDescription);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    private Notification createForegroundNotification() {
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = "SOUND_SERVICE_CHANNEL"; // 与创建的渠道 ID 相同
        }

        // 创建通知构建者
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setContentTitle("变声器")
                .setContentText("变声服务正在运行")
                .setSmallIcon(R.mipmap.ic_b_logo_alt)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true); // 设置为不可清除

        // 构建通知
        return builder.build();
    }

    /**
     * Delivered on the main thread, like the PlaySoundEvent handler, so isRecording is written and
     * read on one thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecordEvent(RecordEvent event) {
        int type = event.getType();
        // Codes other than start and stop, such as success or failure, are ignored here.
        if (type == RecordEvent.RECORD_START) {
            // 开始录音
            filePath = event.getUrl();
            // Set before recording begins, so any playSound call during the recording returns
            // without creating a player.
            isRecording = true;
            // The limit and the save path are set on the manager before startRecord, so this
            // recording is written to the event's URL.
            AudioRecordManager.getInstance(this).setMaxVoiceDuration(60);
            AudioRecordManager.getInstance(this).setAudioSavePath(event.getUrl());
            AudioRecordManager.getInstance(this).startRecord();

        } else if (type == RecordEvent.RECORD_STOP) {
            // 停止录音
            isRecording = false;
            AudioRecordManager.getInstance(this).stopRecord();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PlaySoundEvent event) {
        // 类型 1 暂停、2 继续当前播放；3 停止；其他类型播放新的音频
        if (event.getType() == 1
                || event.getType() == 2) {
            // Pause and resume only act on the player whose path equals the event's URL. An event
            // for any other file is dropped silently.
            if (mediaPlayer == null || playingPath == null || !playingPath.equals(event.getUrl())) {
                return;
            }
            // The flag is stored even before preparation. If a pause arrives before prepare
            // finishes, no call is made and the prepared listener skips start; a resume then needs
            // no call, because the prepared listener starts the player.
            playbackPaused = event.getType() == 1;
            try {
                if (playbackPrepared) {
                    if (playbackPaused) {
                        mediaPlayer.pause();
                    } else {
                        mediaPlayer.start();
                    }
                }
                publishPlaybackState();
            } catch (IllegalStateException error) {
                Log.e("SoundService", "Unable to change playback state", error);
                // An illegal-state error discards the player and reports its path as failed.
                releasePlayback(true);
            }
            return;
        }

        if (event.getType() == 3) {
            // Stop is ignored while paused, so a paused player keeps its position until it is
            // resumed or replaced, or the service ends.
            if (!playbackPaused) {
                releasePlayback(false);
            }
            return;
        }

        // A play request with no URL only stops the current playback.
        if (event.getUrl() == null) {
            releasePlayback(false);
            return;
        }
        playSound(event.getUrl());
    }


    public void playSound(String url) {
        // Releasing first keeps at most one player alive, and posts an inactive state for the
        // previous path before the new one is announced. While recording, playback stops and
        // nothing new starts.
        releasePlayback(false);
        if (isRecording) {
            return;
        }

        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        playingPath = url;
        // Announced as active before preparation. Paused is false here because releasePlayback has
        // just cleared it.
        publishPlaybackState();
        player.setOnPreparedListener(mediaPlayer -> {
            // A callback from a player that has since been replaced or released does not match the
            // field, so it does nothing. The lambda parameter shadows the field, which is why this
            // is written explicitly.
            if (this.mediaPlayer != mediaPlayer) {
                return;
            }
            playbackPrepared = true;
            if (!playbackPaused) {
                mediaPlayer.start();
            }
        });
        player.setOnCompletionListener(mediaPlayer -> {
            if (this.mediaPlayer == mediaPlayer) {
                releasePlayback(false);
            }
        });
        // Returning true marks the error as handled, so MediaPlayer does not call the completion
        // listener afterwards.
        player.setOnErrorListener((mediaPlayer, what, extra) -> {
            if (this.mediaPlayer == mediaPlayer) {
                releasePlayback(true);
            }
            return true;
        });

        try {
            player.setDataSource(url);
            // Asynchronous preparation keeps the main thread free; playback starts later, in the
            // prepared listener.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException error) {
            Log.e("SoundService", "Unable to play audio", error);
            // A bad source releases the new player and posts a failed, inactive state for this
            // url.
            releasePlayback(true);
        }
    }

    /**
     * Always reports active and not failed. Inactive and failed states come only from
     * releasePlayback.
     */
    private void publishPlaybackState() {
        EventBus.getDefault().post(new PlaybackStateEvent(
                playingPath, true, playbackPaused, false
        ));
    }

    private void releasePlayback(boolean failed) {
        // Fields are cleared before release and before posting, so a subscriber reacting to the
        // event sees no current player.
        MediaPlayer releasingPlayer = mediaPlayer;
        String releasingPath = playingPath;
        mediaPlayer = null;
        playingPath = null;
        playbackPrepared = false;
        playbackPaused = false;
        if (releasingPlayer != null) {
            releasingPlayer.release();
        }
        // With no path nothing was playing, so a second call posts no further inactive event.
        if (releasingPath != null) {
            AudioFocusHandler.finishOneTimePlayback(releasingPath);
            EventBus.getDefault().post(new PlaybackStateEvent(
                    releasingPath, false, false, failed
            ));
        }
    }

    @Override
    public void onDestroy() {
        // Stops playback and posts its final state before the service leaves the bus.
        releasePlayback(false);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}

/*
 * Plays a stored recording when this app loses audio focus and stops it when focus comes back, by
 * posting PlaySoundEvent messages on EventBus instead of playing audio itself. Each instance keeps
 * one file path and its playback flags, and all delayed work runs on a Handler bound to the thread
 * that built the instance. cancelPendingPlayback removes every queued task and bumps a generation
 * counter, so a task that still runs after that returns without acting. A one-time file is marked
 * played when its event is posted and is cleared 6 or 8 seconds after scheduling. Every
 * constructed instance goes into a static set; the main instance is created lazily and shared, and
 * each new temporary instance first evicts the older ones.
 */
package com.example.zuizhongban.voice;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.example.zuizhongban.flow.PlaySoundEvent;
import com.example.zuizhongban.flow.SoundService;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class AudioFocusHandler implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Limits the retries in startPlaying when EventBus has no PlaySoundEvent subscriber; the
     * retries are 500 ms apart.
     */
    private static final int MAX_RETRY_COUNT = 3;
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so instances must be
     * built on a thread that has one; every playback, backup and clearing task is queued here.
     */
    private Handler handler = new Handler();
    private Context context;
    private AudioManager audioManager;
    private String recordFile;
    private int retryCount = 0;
    private boolean isNotMe; // 是否不是自己，不是自己的话就不要播放
    /**
     * Each delayed task copies this value when it is scheduled and does nothing if it has changed
     * by the time it runs.
     */
    private long playbackGeneration;
    /**
     * True while a playback or retry task is queued, so focus callbacks during that delay make
     * startPlaying return instead of queueing a second event.
     */
    private boolean playbackPending;
      // 用于跟踪是否播放过一次就停止
    private boolean isOneTimePlayback = false;
    /**
     * Set only inside the delayed task, right before the event is posted, not when playback is
     * scheduled.
     */
    private boolean hasPlayedOnce = false;
    
    // 临时实例标记，避免影响主实例
    private boolean isTemporary = false;
    
    // 实例类型标识
    private String instanceType = "未知";
    
    // 全局实例管理
    private static AudioFocusHandler mainInstance = null;
    
    // 存储所有创建的实例，方便管理和重置
    private static Set<AudioFocusHandler> globalInstances = new HashSet<>();

    /**
     * Keeps the application context for starting SoundService later and registers the new instance
     * in the global set.
     */
    public AudioFocusHandler(Context context) {
        this.context = context.getApplicationContext();
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.instanceType = "普通实例";
        
        // 将新实例添加到全局集合中
        synchronized (globalInstances) {
            globalInstances.add(this);
        }
    }

    /**
     * 创建主AudioFocusHandler实例（单例）
     * @param context 上下文
     * @return 主AudioFocusHandler实例
     */
    public static synchronized AudioFocusHandler createMainInstance(Context context) {
        if (mainInstance == null) {
            mainInstance = new AudioFocusHandler(context);
            mainInstance.instanceType = "主实例";
            Log.d("AudioFocusHandler", "创建主AudioFocusHandler实例 (" + mainInstance.hashCode() + ")");
        } else {
            Log.d("AudioFocusHandler", "返回已存在的主AudioFocusHandler实例 (" + mainInstance.hashCode() + ")");
        }
        return mainInstance;
    }

    /**
     * 获取主AudioFocusHandler实例（单例）
     * @param context 上下文
     * @return 主AudioFocusHandler实例
     */
    public static synchronized AudioFocusHandler getMainInstance(Context context) {
        return createMainInstance(context);
    }

    /**
     * 创建临时AudioFocusHandler实例的静态工厂方法
     * 不会影响主实例
     */
    public static AudioFocusHandler createTemporaryInstance(Context context) {
        // 在创建临时实例前，先清理所有现有的临时实例
        clearAllTemporaryInstances();
        
        // The cleanup call above also cancels the main instance's queued tasks, so creating a
        // temporary instance drops any playback the main instance had scheduled.
        AudioFocusHandler instance = new AudioFocusHandler(context);
        instance.isTemporary = true;
        instance.instanceType = "临时实例";
        Log.d("AudioFocusHandler", "创建临时AudioFocusHandler实例 (" + instance.hashCode() + ")");
        return instance;
    }

    public void setNotMe(boolean notMe) {
        // Switching to true cancels queued playback, and the delayed task also rechecks the flag;
        // switching back to false schedules nothing.
        isNotMe = notMe;
        if (notMe) {
            cancelPendingPlayback();
        }
    }

    public void start() {
        // Requests permanent music focus; a later loss to another app reaches onAudioFocusChange
        // and starts playback. A refused request is not handled beyond the missing log line.
        int result = audioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.d("AudioFocusHandler", "Audio focus granted.");
        }
    }

    /**
     * Cancels first so no task queued for the old path can post it; the cleared flags put the file
     * in repeat mode, playing on every focus loss.
     */
    public void setRecordFile(String path) {
        Log.d("AudioFocusHandler", "设置录音文件路径: " + (path != null ? path : "null (清除)"));
        
        // 取消之前的播放任务
        cancelPendingPlayback();
        
        this.recordFile = path;
        this.isOneTimePlayback = false; // 默认不是一次性播放
        this.hasPlayedOnce = false;
    }    public void setRecordFileOneTime(String path) {
        // One-time mode: the file is posted at most once, then cleared by the delayed task in
        // startPlaying or by finishOneTimePlayback.
        Log.d("AudioFocusHandler", "=== 设置一次性播放录音文件 ===");
        Log.d("AudioFocusHandler", "实例类型: " + instanceType + " (" + hashCode() + ")");
        Log.d("AudioFocusHandler", "新文件: " + (path != null ? path : "null (清除)"));
        
        // 这个方法专门用于一次性播放场景
        if (handler != null) {
            // 取消任何未执行的延迟任务，这些任务可能是旧的一次性播放任务
            cancelPendingPlayback();
            Log.d("AudioFocusHandler", "已取消之前的延迟清除任务");
        }
        
        if (recordFile != null) {
            Log.d("AudioFocusHandler", "清除之前的音频文件: " + recordFile);
        }
        
        this.recordFile = path;
        this.isOneTimePlayback = true;
        this.hasPlayedOnce = false;
        
        Log.d("AudioFocusHandler", "一次性播放状态已重置 (" + instanceType + ": " + hashCode() + ")");
        
        // 主实例额外处理：如果是主实例且有路径，主动请求音频焦点
        if ("主实例".equals(instanceType) && path != null) {
            Log.d("AudioFocusHandler", "主实例设置悬浮窗音频，主动请求音频焦点以监听微信/QQ录音");
            // Holding focus is what lets another app's recording take it away, which triggers a
            // loss callback and thus playback of this file.
            int result = audioManager.requestAudioFocus(this,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.d("AudioFocusHandler", "主实例音频焦点请求成功，准备监听焦点变化");
            } else {
                Log.w("AudioFocusHandler", "主实例音频焦点请求失败: " + result);
            }
        }
    }    /**
     * 设置音频文件并立即播放
     * 适用于需要立即播放的场景
     */
    public void setRecordFileOneTimeAndPlay(String path) {
        Log.d("AudioFocusHandler", "=== 设置一次性播放录音文件并立即播放 ===");
        Log.d("AudioFocusHandler", "实例类型: " + instanceType + " (" + hashCode() + ")");
        Log.d("AudioFocusHandler", "新文件: " + (path != null ? path : "null (清除)"));
        
        // 首先设置文件
        setRecordFileOneTime(path);
        
        // 然后立即触发播放，确保有声音反馈
        if (path != null) {
            // The posted task calls startPlaying on the next Looper pass; the cancel inside
            // setRecordFileOneTime ran before these posts, so they survive it.
            Log.d("AudioFocusHandler", "主动触发播放，解决悬浮窗发送无声音问题");
            
            // 通过handler投递执行，确保文件设置完成
            handler.post(() -> {
                Log.d("AudioFocusHandler", "延迟执行播放，确保文件设置完成");
                startPlaying();
            });
              // 备用播放机制，防止上面的播放未生效
            handler.postDelayed(() -> {
                // At 500 ms a successful first start is still waiting out its 1000 ms delay, so
                // hasPlayedOnce is false; the call then returns at the playbackPending check
                // rather than posting twice.
                if (recordFile != null && recordFile.equals(path) && 
                    isOneTimePlayback && !hasPlayedOnce) {
                    Log.d("AudioFocusHandler", "备用播放机制：检测到文件未播放，强制播放");
                    startPlaying();
                }
            }, 500); // 500ms后检查，如果还没播放就强制播放
        }
    }

    /**
     * Also removes the backup and one-time clearing tasks, since cancelPendingPlayback empties the
     * whole handler queue.
     */
    public void clearRecordFile() {
        Log.d("AudioFocusHandler", "=== 清除录音文件和所有状态 ===");
        
        // 取消所有相关的延迟任务
        if (handler != null) {
            cancelPendingPlayback();
            Log.d("AudioFocusHandler", "已清除所有延迟清除任务");
        }
        
        if (recordFile != null) {
            Log.d("AudioFocusHandler", "清除音频文件: " + recordFile);
        } else {
            Log.d("AudioFocusHandler", "音频文件已为空，无需清除");
        }
        
        recordFile = null;
        isOneTimePlayback = false;
        hasPlayedOnce = false;
        
        Log.d("AudioFocusHandler", "音频状态已完全重置 (实例: " + hashCode() + ")");
    }

    /**
     * 取消所有实例的播放并清除其录音文件
     */
    public static void cancelAllPlayback() {
        // Besides clearing every file, this resets isNotMe to false, so each instance will play
        // again once a new file is set.
        synchronized (globalInstances) {
            for (AudioFocusHandler handler : globalInstances) {
                handler.clearRecordFile();
                handler.isNotMe = false;
            }
        }
        
        // 额外保险：也发送一个空的PlaySoundEvent
        EventBus.getDefault().post(new PlaySoundEvent(null));
    }

    /**
     * 处理悬浮音表录音一次性播放结束时清除
     */
    public static void finishOneTimePlayback(String finishedRecordFile) {
        // 遍历全局实例，找到匹配的一次性播放实例并清除
        synchronized (globalInstances) {
            // The path must not be null; only instances that already posted that exact path are
            // cleared, and a one-time file not yet played is kept.
            for (AudioFocusHandler handler : globalInstances) {
                if (handler.isOneTimePlayback && handler.hasPlayedOnce && 
                    finishedRecordFile.equals(handler.recordFile)) {
                    handler.clearRecordFile();
                }
            }
        }
    }

    /**
     * 重置一次性播放状态，允许同一个悬浮音表重新播放
     */
    public void resetOneTimePlaybackState() {
        // 临时实例不重置
        if (!isTemporary) {
            // Keeps recordFile but turns off one-time mode, so the same file plays again on every
            // later focus loss.
            Log.d("AudioFocusHandler", "=== 重置主实例一次性播放状态 ===");
            hasPlayedOnce = false;
            isOneTimePlayback = false;
            
            // 清除可能存在的延迟清除任务
            if (handler != null) {
                cancelPendingPlayback();
                Log.d("AudioFocusHandler", "已清除主实例延迟清除任务");
            }
            
            Log.d("AudioFocusHandler", "主实例一次性播放状态已重置 (" + instanceType + ": " + hashCode() + ")");
        } else {
            Log.d("AudioFocusHandler", "跳过临时实例状态重置 (" + instanceType + ": " + hashCode() + ")");
        }
    }

    /**
     * 完全重置主实例状态
     * 这比resetOneTimePlaybackState更强力，会完全重置所有状态
     */
    public static synchronized void resetMainInstanceState() {
        // Uses the same class lock as createMainInstance; unlike clearRecordFile it also zeroes
        // retryCount and leaves isNotMe unchanged.
        if (mainInstance != null) {
            Log.d("AudioFocusHandler", "=== 完全重置主实例状态 ===");
            
            // 清除所有延迟任务和状态
            if (mainInstance.handler != null) {
                mainInstance.cancelPendingPlayback();
                Log.d("AudioFocusHandler", "已清除主实例所有延迟任务");
            }
            
            // 重置所有状态标志
            mainInstance.recordFile = null;
            mainInstance.isOneTimePlayback = false;
            mainInstance.hasPlayedOnce = false;
            mainInstance.retryCount = 0;
              Log.d("AudioFocusHandler", "主实例状态已完全重置为初始状态 (" + mainInstance.instanceType + ": " + mainInstance.hashCode() + ")");
        } else {
            Log.d("AudioFocusHandler", "主实例不存在，无需重置");
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // The mapping is inverted on purpose: losing focus in any of the three loss cases starts
        // playback, regaining it stops; other values are ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.d("AudioFocusHandler", "Audio focus gained.");
                stopPlaying();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.d("AudioFocusHandler", "Audio focus lost permanently.");
                startPlaying();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log.d("AudioFocusHandler", "Audio focus lost temporarily.");
                startPlaying();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Log.d("AudioFocusHandler", "Audio focus lost transiently, can duck.");
                startPlaying();
                break;
        }
    }

    /**
     * Reports true only when the device audio mode is in-call or in-communication.
     */
    private boolean isOtherAppRecordingOrCommunicating() {
        int mode = audioManager.getMode();
        if (mode == AudioManager.MODE_IN_COMMUNICATION || mode == AudioManager.MODE_IN_CALL) {
            Log.d("AudioFocusHandler", "Detected microphone usage in communication or call mode.");
            return true;
        } else {
            Log.d("AudioFocusHandler", "No active communication or call detected.");
            return false;
        }
    }

    private void cancelPendingPlayback() {
        // A null token removes every runnable and message on this handler, including tasks queued
        // by the convenience and retry paths.
        handler.removeCallbacksAndMessages(null);
        playbackGeneration++;
        playbackPending = false;
        retryCount = 0;
    }    private void startPlaying() {
        // Guards: no file, a not-me instance, or a task already queued means no new playback is
        // scheduled.
        if (recordFile == null || isNotMe || playbackPending) {
            return;
        }
        
        // 如果是一次性播放且已经播放过，则不再播放
        if (isOneTimePlayback && hasPlayedOnce) {
            return;
        }
        
        // Captured before any scheduling so both the retry task and the playback task can tell
        // whether a cancel happened in between.
        long generation = playbackGeneration;
        // Example with no subscriber: the first call makes retryCount 1, and the retries at 500,
        // 1000 and 1500 ms raise it to 2, 3, then give up.
        if (!EventBus.getDefault().hasSubscriberForEvent(PlaySoundEvent.class)) {
            Log.w("AudioFocusHandler", "No subscribers for PlaySoundEvent, attempting to start SoundService");
            // 确保SoundService正在运行
            ensureSoundServiceRunning();
            if (retryCount < MAX_RETRY_COUNT) {
                retryCount++;
                Log.d("AudioFocusHandler", "Retrying playback in 500ms (attempt " + retryCount + "/" + MAX_RETRY_COUNT + ")");
                playbackPending = true;
                handler.postDelayed(() -> {
                    if (generation != playbackGeneration) {
                        return;
                    }
                    playbackPending = false;
                    startPlaying();
                }, 500);
            } else {
                Log.e("AudioFocusHandler", "Max retry count reached, unable to play sound");
                retryCount = 0;
                if (isOneTimePlayback) {
                    clearRecordFile();
                }
            }
            return;
        }
        // Reset once a subscriber exists so the next playback gets its full three retries.
        retryCount = 0;
        
        // 检查文件是否存在
        File audioFile = new File(recordFile);
        // A missing file ends a one-time playback; in repeat mode the path is kept so a later
        // focus loss tries again.
        if (!audioFile.exists()) {
            Log.e("AudioFocusHandler", "音频文件不存在，无法播放: " + recordFile);
            if (isOneTimePlayback) {
                clearRecordFile();
            }
            return;
        }
        
        playbackPending = true;
        final String fileToPlay = recordFile;
        
        Log.d("AudioFocusHandler", "发送播放事件到EventBus (延迟1秒): " + fileToPlay);
        handler.postDelayed(() -> {
            if (generation != playbackGeneration) {
                return;
            }
            playbackPending = false;
            // Rechecked at fire time because isNotMe or the file may have changed during the
            // one-second delay.
            if (!isNotMe && fileToPlay.equals(recordFile)) {
                if (isOneTimePlayback) {
                    hasPlayedOnce = true;
                }
                EventBus.getDefault().post(new PlaySoundEvent(fileToPlay));
            }
        }, 1000);
        
        // 如果是一次性播放，延迟后清除录音文件
        if (isOneTimePlayback) {
            // Measured from scheduling, so clearing happens 5 s (temporary) or 7 s (otherwise)
            // after the event is posted, and only if the same path is still set.
            handler.postDelayed(() -> {
                if (generation != playbackGeneration) {
                    return;
                }
                if (fileToPlay.equals(recordFile)) {
                    clearRecordFile();
                }
            }, isTemporary ? 6000 : 8000);
        }
    }    private void stopPlaying() {
        // 如果是一次性播放且已经播放完毕，清除录音文件
        if (isOneTimePlayback && hasPlayedOnce) {
            // A played one-time file is dropped; otherwise only queued tasks are cancelled and the
            // file stays ready for the next focus loss.
            clearRecordFile();
        } else {
            cancelPendingPlayback();
        }
        
          // 使用PlaySoundEvent停止播放
        EventBus.getDefault().post(new PlaySoundEvent(null, 3));
    }

    private void ensureSoundServiceRunning() {
        try {
            // Any exception while starting the service is logged and swallowed, so the retry loop
            // in startPlaying continues regardless.
            Intent serviceIntent = new Intent(context, SoundService.class);
            
            // 针对不同Android版本使用不同的方式启动Service
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android 8.0及以上版本需要使用前台服务
                context.startForegroundService(serviceIntent);
            } else {
                // 旧版本可以直接使用startService
                context.startService(serviceIntent);
            }
            
            Log.d("AudioFocusHandler", "Attempted to start SoundService");
        } catch (Exception e) {
            Log.e("AudioFocusHandler", "Failed to start SoundService: " + e.getMessage());
        }
    }    public void stop() {
        // Giving up focus means no further callbacks for this instance; the mainInstance field is
        // not cleared here.
        audioManager.abandonAudioFocus(this);
        clearRecordFile();
        
        // 发送空音频文件事件，确保所有相关组件都能接收到停止通知
        EventBus.getDefault().post(new PlaySoundEvent(null));
        
        // 从全局实例列表中移除
        synchronized (globalInstances) {
            globalInstances.remove(this);
        }
        
        Log.d("AudioFocusHandler", "AudioFocusHandler实例已停止并移除");
    }

    /**
     * 清理所有临时实例（不影响主实例）
     */
    public static void clearAllTemporaryInstances() {
        Log.d("AudioFocusHandler", "开始清理所有临时AudioFocusHandler实例（不影响主实例）");
        
        // 只清理临时实例，保留主实例
        synchronized (globalInstances) {
            int clearedCount = 0;
            
            // 只清理临时实例
            Iterator<AudioFocusHandler> iterator = globalInstances.iterator();
            while (iterator.hasNext()) {
                AudioFocusHandler instance = iterator.next();
                if (instance.isTemporary) {
                    Log.d("AudioFocusHandler", "清理临时实例: " + instance.instanceType + " (" + instance.hashCode() + ")");
                    instance.clearRecordFile();
                    // Temporary instances may hold focus, and giving it up stops callbacks to an
                    // instance that is leaving the set.
                    instance.audioManager.abandonAudioFocus(instance);
                    iterator.remove();
                    clearedCount++;
                }
            }
            
            Log.d("AudioFocusHandler", "共清理了 " + clearedCount + " 个临时实例，主实例保持不变");
        }
        
        // 重置主实例的状态（但不销毁实例）
        if (mainInstance != null) {
            Log.d("AudioFocusHandler", "=== 轻量重置主实例状态（保留音频文件） ===");
            
            // 清除可能存在的延迟任务和状态，但不清空音频文件
            if (mainInstance.handler != null) {
                // This part runs outside the set lock and keeps the main file and one-time flags,
                // so the main instance still plays on its next focus loss.
                mainInstance.cancelPendingPlayback();
                Log.d("AudioFocusHandler", "已清除主实例延迟任务，但保留音频文件状态");
            }
            
            // 重置重试次数，但不清空音频文件和一次性播放状态
            mainInstance.retryCount = 0;
            
            Log.d("AudioFocusHandler", "主实例轻量重置完成，音频文件状态保持不变 (" + mainInstance.instanceType + ": " + mainInstance.hashCode() + ")");
        } else {
            Log.d("AudioFocusHandler", "主实例不存在，无需重置");
        }
    }

    /**
     * 获取全局活跃实例的数量
     */
    public static int getActiveInstanceCount() {
        synchronized (globalInstances) {
            // The count includes the main instance while it remains registered.
            return globalInstances.size();
        }
    }
}

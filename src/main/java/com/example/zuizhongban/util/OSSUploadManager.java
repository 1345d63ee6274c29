package com.example.zuizhongban.util;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * OSS上传管理器 - 已禁用（占位实现）
 */
public class OSSUploadManager {
    private static final String TAG = "🌐OSSUploadManager";
    private static OSSUploadManager instance;

    /**
     * The constructor does no setup, so getInstance cannot fail on initialisation.
     */
    private OSSUploadManager() {
        // OSS初始化已禁用
    }

    /**
     * Lazily creates one shared instance. The context argument is not used.
     */
    public static synchronized OSSUploadManager getInstance(Context context) {
        if (instance == null) {
            instance = new OSSUploadManager();
        }
        return instance;
    }

    /**
     * 上传原始录音文件到OSS（已禁用）
     *
     * @param audioFile      音频文件
     * @param uploadCallback 上传回调
     */
    public void uploadAudioFile(File audioFile, UploadCallback uploadCallback) {
        // 默认标记为原始录音
        uploadAudioFile(audioFile, "original", uploadCallback);
    }

    /**
     * 上传音频文件到OSS（已禁用）
     *
     * @param audioFile      音频文件
     * @param audioType      音频类型：original（原始录音）/processed（变声后），仅用于日志
     * @param uploadCallback 上传回调
     */
    public void uploadAudioFile(File audioFile, String audioType, UploadCallback uploadCallback) {
        // audioType only selects the log label; any value other than "original" is logged as
        // processed audio.
        Log.i(TAG, "⚠️ OSS上传功能已禁用，跳过" + ("original".equals(audioType) ? "原始录音" : "变声处理后") + "音频上传");

        // 通知回调已跳过上传
        if (uploadCallback != null) {
            // No upload is attempted. This manager reports only onSkipped and never calls
            // onSuccess, onFailure or onProgress.
            uploadCallback.onSkipped();
        }
    }

    /**
     * 上传回调接口
     */
    public interface UploadCallback {
        /**
         * 上传成功（已禁用，此方法不会被调用）
         *
         * @param audioUrl OSS上的音频文件URL
         */
        void onSuccess(String audioUrl);

        /**
         * 上传失败
         *
         * @param errorMessage 错误信息
         */
        void onFailure(String errorMessage);

        /**
         * 已跳过OSS上传
         */
        default void onSkipped() {
            // 默认实现为空
        }

        /**
         * 上传进度更新（已禁用，此方法不会被调用）
         *
         * @param progress 进度百分比
         */
        void onProgress(int progress);
    }
}

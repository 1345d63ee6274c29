/*
 * Lazily created singleton that builds an OkHttp client and a Retrofit AudioAuditApiService for a
 * fixed base URL. Its three public operations only log that backend communication is disabled and
 * return without sending a request. Because of this, a caller of createAudioRecord receives
 * neither onSuccess nor onError.
 */
package com.example.zuizhongban.util;

import android.util.Log;

import com.example.zuizhongban.api.AudioAuditApiService;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 音频审核后台通信管理器 - 已禁用音频审核通信
 */
public class AudioAuditBackendManager {

    private static final String TAG = "🔗AudioAuditBackend";

    // 禁用音频审核后台通信
    private static final boolean ENABLE_BACKEND_COMMUNICATION = false;

    private static final String BASE_URL = "http://203.0.113.10:3001/";

    private static AudioAuditBackendManager instance;
    private AudioAuditApiService apiService;
    
    private AudioAuditBackendManager() {
        initRetrofit();
    }

    /**
     * synchronized ensures that concurrent first calls create only one instance, so the client and
     * service are built once.
     */
    public static synchronized AudioAuditBackendManager getInstance() {
        if (instance == null) {
            instance = new AudioAuditBackendManager();
        }
        return instance;
    }

    /**
     * BODY level writes full request and response bodies to Logcat under TAG. Retrofit requires
     * the base URL to end with "/", which BASE_URL does.
     */
    private void initRetrofit() {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(
            message -> Log.d(TAG, "HTTP: " + message)
        );
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient httpClient = com.example.zuizhongban.MyApplication.useServerSetting(new OkHttpClient.Builder())
            .addInterceptor(loggingInterceptor)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

        Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build();

        apiService = retrofit.create(AudioAuditApiService.class);
    }

    public void createAudioRecord(String originalUrl, AudioRecordCallback callback) {
        Log.i(TAG, "⚠️ 音频审核后台通信已禁用，跳过创建音频记录");
        // 直接返回，不进行任何网络请求
    }

    public void updateProcessedAudio(int recordId, String processedUrl) {
        Log.i(TAG, "⚠️ 音频审核后台通信已禁用，跳过更新变声音频URL");
        // 直接返回，不进行任何网络请求
    }

    public void updateAuditResult(int recordId, String auditStatus, String auditReason) {
        Log.i(TAG, "⚠️ 音频审核后台通信已禁用，跳过更新审核结果");
        // 直接返回，不进行任何网络请求
    }

    /**
     * onSuccess receives the server's record id. onError receives a readable message built by
     * CreateRecordCallback.
     */
    public interface AudioRecordCallback {
        void onSuccess(int recordId);
        void onError(String error);
    }
}

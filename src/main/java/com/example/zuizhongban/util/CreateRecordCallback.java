/*
 * Turns the Retrofit result of a create-record call into AudioRecordCallback events. An HTTP
 * success with a body whose isSuccess is true yields the record id. Every other outcome yields an
 * error string. A null wrapped callback is allowed, and then only logging happens.
 */
package com.example.zuizhongban.util;

import android.util.Log;

import com.example.zuizhongban.model.AudioRecordResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class CreateRecordCallback implements Callback<AudioRecordResponse> {
    private static final String TAG = "🔗AudioAuditBackend";

    private final AudioAuditBackendManager.AudioRecordCallback callback;

    CreateRecordCallback(AudioAuditBackendManager.AudioRecordCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(Call<AudioRecordResponse> call, Response<AudioRecordResponse> response) {
        // A non-2xx response or an empty body is reported as the HTTP status code, without a log
        // line. A body-level failure reports result.getError with a prefix.
        if (response.isSuccessful() && response.body() != null) {
            AudioRecordResponse result = response.body();
            if (result.isSuccess()) {
                Log.i(TAG, "✅ 音频记录创建成功，ID: " + result.getId());
                if (callback != null) {
                    callback.onSuccess(result.getId());
                }
            } else {
                Log.e(TAG, "❌ 音频记录创建失败: " + result.getError());
                if (callback != null) {
                    callback.onError("创建失败: " + result.getError());
                }
            }
        } else {
            if (callback != null) {
                callback.onError("HTTP错误: " + response.code());
            }
        }
    }

    @Override
    public void onFailure(Call<AudioRecordResponse> call, Throwable t) {
        // Transport or conversion failures arrive here. A null message is appended as the text
        // "null".
        Log.e(TAG, "❌ 网络请求失败: " + t.getMessage(), t);
        if (callback != null) {
            callback.onError("网络错误: " + t.getMessage());
        }
    }
}

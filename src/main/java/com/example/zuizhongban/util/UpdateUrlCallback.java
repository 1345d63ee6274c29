/*
 * Logs the outcome of a processed-audio URL update call and reports nothing to any caller. Only a
 * successful HTTP response with a body produces a log line. A non-2xx response or an empty body
 * passes silently.
 */
package com.example.zuizhongban.util;

import android.util.Log;

import com.example.zuizhongban.model.AudioRecordResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class UpdateUrlCallback implements Callback<AudioRecordResponse> {
    private static final String TAG = "🔗AudioAuditBackend";

    UpdateUrlCallback() {
    }

    @Override
    public void onResponse(Call<AudioRecordResponse> call, Response<AudioRecordResponse> response) {
        if (response.isSuccessful() && response.body() != null) {
            AudioRecordResponse result = response.body();
            if (result.isSuccess()) {
                Log.i(TAG, "✅ 变声音频URL更新成功");
            } else {
                Log.e(TAG, "❌ 变声音频URL更新失败: " + result.getError());
            }
        }
    }

    @Override
    public void onFailure(Call<AudioRecordResponse> call, Throwable t) {
        // The throwable is passed to Log.e, so its stack trace is logged with the message.
        Log.e(TAG, "❌ 更新变声音频网络请求失败: " + t.getMessage(), t);
    }
}

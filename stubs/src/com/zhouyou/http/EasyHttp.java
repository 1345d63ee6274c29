// Stand-in for RxEasyHttp (com.zhouyou:rxeasyhttp 2.x), not served: only the members this app calls.
// Requests go through one shared OkHttpClient; callbacks arrive on the main thread.
package com.zhouyou.http;

import android.app.Application;

import com.zhouyou.http.request.GetRequest;
import com.zhouyou.http.request.PostRequest;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

public final class EasyHttp {
    private static final long DEFAULT_TIMEOUT_MS = 60_000L;

    private static volatile EasyHttp instance;
    private static Application sContext;

    private final OkHttpClient.Builder okHttpClientBuilder;
    private OkHttpClient okHttpClient; // built once from the builder, on first use
    private HttpUrl baseUrl;

    private EasyHttp() {
        okHttpClientBuilder = new OkHttpClient.Builder()
                .connectTimeout(DEFAULT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(DEFAULT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .writeTimeout(DEFAULT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    /** Call once from Application.onCreate. */
    public static void init(Application app) {
        sContext = app;
    }

    public static EasyHttp getInstance() {
        if (instance == null) {
            synchronized (EasyHttp.class) {
                if (instance == null) instance = new EasyHttp();
            }
        }
        return instance;
    }

    /** Base for relative request URLs ("getVoiceList" -> base + "getVoiceList"). */
    public EasyHttp setBaseUrl(String baseUrl) {
        HttpUrl parsed = HttpUrl.parse(baseUrl);
        if (parsed == null) throw new IllegalArgumentException("invalid base url: " + baseUrl);
        synchronized (this) {
            this.baseUrl = parsed;
        }
        return this;
    }

    public static String getBaseUrl() {
        HttpUrl url = getInstance().baseUrl;
        return url == null ? null : url.toString();
    }

    /** Adds to the shared client's builder; a client built earlier is rebuilt on the next request. */
    public EasyHttp addInterceptor(Interceptor interceptor) {
        synchronized (this) {
            okHttpClientBuilder.addInterceptor(interceptor);
            okHttpClient = null;
        }
        return this;
    }

    public static OkHttpClient getOkHttpClient() {
        EasyHttp http = getInstance();
        synchronized (http) {
            if (http.okHttpClient == null) http.okHttpClient = http.okHttpClientBuilder.build();
            return http.okHttpClient;
        }
    }

    public static GetRequest get(String url) {
        return new GetRequest(url);
    }

    public static PostRequest post(String url) {
        return new PostRequest(url);
    }
}

// Stand-in for RxEasyHttp (com.zhouyou:rxeasyhttp 2.x), not served: the request builder members this app chains
// (params, headers, timeStamp, timeouts) and the OkHttp call behind execute(CallBack).
package com.zhouyou.http.request;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.callback.CallBack;
import com.zhouyou.http.exception.ApiException;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.disposables.Disposable;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

@SuppressWarnings({"unchecked", "rawtypes"})
public abstract class BaseRequest<R extends BaseRequest> {
    // Codes for failures that have no HTTP status.
    private static final int CODE_PARSE = 1001;
    private static final int CODE_NETWORK = 1002;
    private static final int CODE_TIMEOUT = 1005;
    private static final int CODE_UNKNOWN_HOST = 1010;
    private static final int CODE_BAD_URL = 1011;

    protected final String url;
    protected final Map<String, String> params = new LinkedHashMap<>();
    protected final Map<String, String> headers = new LinkedHashMap<>();
    private boolean timeStamp;
    private long readTimeOut;
    private long writeTimeOut;
    private long connectTimeout;

    protected BaseRequest(String url) {
        this.url = url;
    }

    public R params(String key, String value) {
        params.put(key, value);
        return (R) this;
    }

    public R headers(String key, String value) {
        headers.put(key, value);
        return (R) this;
    }

    /** Appends a "timeStamp" query parameter with the current time, so no cache answers. */
    public R timeStamp(boolean timeStamp) {
        this.timeStamp = timeStamp;
        return (R) this;
    }

    /** Milliseconds, for this request only. */
    public R readTimeOut(long readTimeOut) {
        this.readTimeOut = readTimeOut;
        return (R) this;
    }

    public R writeTimeOut(long writeTimeOut) {
        this.writeTimeOut = writeTimeOut;
        return (R) this;
    }

    public R connectTimeout(long connectTimeout) {
        this.connectTimeout = connectTimeout;
        return (R) this;
    }

    /** Builds the OkHttp request for the resolved URL (query already holds timeStamp). */
    abstract Request buildRequest(HttpUrl url);

    /** Whether params go into the query string. */
    abstract boolean paramsInQuery();

    /** Runs the request; callbacks on the main thread. Disposing cancels it and drops the result. */
    protected <T> Disposable execute(final CallBack<T> callBack) {
        final AtomicBoolean disposed = new AtomicBoolean();
        final Call[] call = new Call[1];
        Disposable disposable = new Disposable() {
            @Override
            public void dispose() {
                if (disposed.compareAndSet(false, true)) {
                    synchronized (call) {
                        if (call[0] != null) call[0].cancel();
                    }
                }
            }

            @Override
            public boolean isDisposed() {
                return disposed.get();
            }
        };
        onMain(disposed, new Runnable() {
            @Override
            public void run() {
                if (callBack != null) callBack.onStart();
            }
        });

        HttpUrl resolved = resolveUrl();
        if (resolved == null) {
            deliverError(disposed, callBack, new ApiException(
                    new IllegalArgumentException("cannot resolve url: " + url), CODE_BAD_URL));
            return disposable;
        }
        Request request;
        try {
            request = buildRequest(resolved);
        } catch (RuntimeException e) {
            deliverError(disposed, callBack, new ApiException(e, CODE_BAD_URL));
            return disposable;
        }
        synchronized (call) {
            if (disposed.get()) return disposable;
            call[0] = client().newCall(request);
        }
        final Type type = resultType(callBack);
        call[0].enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                deliverError(disposed, callBack, new ApiException(e, codeFor(e)));
            }

            @Override
            public void onResponse(Call c, Response response) {
                String body;
                try (ResponseBody responseBody = response.body()) {
                    body = responseBody == null ? "" : responseBody.string();
                } catch (IOException e) {
                    deliverError(disposed, callBack, new ApiException(e, codeFor(e)));
                    return;
                }
                if (!response.isSuccessful()) {
                    deliverError(disposed, callBack, new ApiException(new IOException(
                            "HTTP " + response.code() + " " + response.message()), response.code()));
                    return;
                }
                // Any T other than a text type is filled by Gson from the whole body here;
                // RxEasyHttp's default callback instead reads the body as its ApiResult wrapper
                // (code, msg, data), reports a failed result code through onError and hands only
                // data to onSuccess.
                final T result;
                try {
                    result = (type == null || type == String.class || type == Object.class
                            || type == CharSequence.class)
                            ? (T) body : (T) new Gson().fromJson(body, type);
                } catch (RuntimeException e) {
                    deliverError(disposed, callBack, new ApiException(e, CODE_PARSE));
                    return;
                }
                post(disposed, new Runnable() {
                    @Override
                    public void run() {
                        if (callBack == null) return;
                        callBack.onSuccess(result);
                    }
                });
            }
        });
        return disposable;
    }

    private HttpUrl resolveUrl() {
        HttpUrl target = HttpUrl.parse(url);
        if (target == null) {
            String base = EasyHttp.getBaseUrl();
            HttpUrl baseUrl = base == null ? null : HttpUrl.parse(base);
            if (baseUrl == null) return null;
            target = baseUrl.resolve(url);
            if (target == null) return null;
        }
        HttpUrl.Builder builder = target.newBuilder();
        if (paramsInQuery()) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                builder.addQueryParameter(e.getKey(), e.getValue());
            }
        }
        if (timeStamp) builder.addQueryParameter("timeStamp", String.valueOf(System.currentTimeMillis()));
        return builder.build();
    }

    /** Adds the chained headers to a request builder. */
    Request.Builder newRequestBuilder(HttpUrl url) {
        Request.Builder builder = new Request.Builder().url(url);
        for (Map.Entry<String, String> e : headers.entrySet()) {
            if (e.getKey() != null && e.getValue() != null) builder.header(e.getKey(), e.getValue());
        }
        return builder;
    }

    private OkHttpClient client() {
        OkHttpClient shared = EasyHttp.getOkHttpClient();
        if (readTimeOut <= 0 && writeTimeOut <= 0 && connectTimeout <= 0) return shared;
        // newBuilder keeps the shared pool, dispatcher and interceptors.
        OkHttpClient.Builder builder = shared.newBuilder();
        if (readTimeOut > 0) builder.readTimeout(readTimeOut, TimeUnit.MILLISECONDS);
        if (writeTimeOut > 0) builder.writeTimeout(writeTimeOut, TimeUnit.MILLISECONDS);
        if (connectTimeout > 0) builder.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
        return builder.build();
    }

    private static int codeFor(IOException e) {
        if (e instanceof SocketTimeoutException) return CODE_TIMEOUT;
        if (e instanceof UnknownHostException) return CODE_UNKNOWN_HOST;
        if (e instanceof ConnectException) return CODE_NETWORK;
        String message = e.getMessage();
        if (message != null && message.toLowerCase().contains("timeout")) return CODE_TIMEOUT;
        return CODE_NETWORK;
    }

    /** The T of the caller's CallBack subclass (e.g. String for SimpleCallBack<String>). */
    private static Type resultType(CallBack<?> callBack) {
        if (callBack == null) return null;
        for (Class<?> c = callBack.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            Type superType = c.getGenericSuperclass();
            if (superType instanceof ParameterizedType) {
                ParameterizedType p = (ParameterizedType) superType;
                Type raw = p.getRawType();
                if (raw instanceof Class && CallBack.class.isAssignableFrom((Class<?>) raw)) {
                    Type arg = p.getActualTypeArguments()[0];
                    return (arg instanceof Class || arg instanceof ParameterizedType) ? arg : null;
                }
            }
        }
        return null;
    }

    private static void deliverError(final AtomicBoolean disposed, final CallBack<?> callBack,
                                     final ApiException error) {
        post(disposed, new Runnable() {
            @Override
            public void run() {
                if (callBack != null) callBack.onError(error);
            }
        });
    }

    /** onStart runs at once when execute is called on the main thread. */
    private static void onMain(final AtomicBoolean disposed, final Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (!disposed.get()) task.run();
        } else {
            post(disposed, task);
        }
    }

    /** Results always arrive later on the main thread, never inside execute. */
    private static void post(final AtomicBoolean disposed, final Runnable task) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!disposed.get()) task.run();
            }
        });
    }
}

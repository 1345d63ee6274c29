package com.example.zuizhongban;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.example.zuizhongban.ad.TTAdManagerHolder;
import com.example.zuizhongban.bean.UserDetaiBean;
import com.example.zuizhongban.util.AppActivityManager;
import com.example.zuizhongban.util.SharePreferenceUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zhouyou.http.EasyHttp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class MyApplication extends Application {
    private static final String TAG = "MyApplication";
    /** JVM system property naming the one server every request goes to, e.g. http://127.0.0.1:18080/ . */
    public static final String SERVER_PROPERTY = "zuizhongban.server";
    /** Base of the relative EasyHttp endpoints (getVoiceList, getVipList, ...) when no server is set. */
    private static final String DEFAULT_BASE_URL = "http://203.0.113.10:9081/";
    private static final String KEY_USER = "user";
    private static final String KEY_PRIVACY = "privacy_agreed";

    public static UserDetaiBean mUserData;
    public static UserBean mUserBean;

    @Override
    public void onCreate() {
        super.onCreate();
        HttpUrl server = serverSetting();
        EasyHttp.init(this);
        EasyHttp.getInstance().setBaseUrl(server != null ? server.toString() : DEFAULT_BASE_URL)
                .addInterceptor(MyApplication::redirect);
        restoreUserData(this);
        if (isPrivacyAgreed()) startAds();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity activity) {
                AppActivityManager.getInstance().setCurrentActivity(activity);
            }
            @Override public void onActivityCreated(Activity activity, Bundle state) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    private static HttpUrl serverSetting() {
        String value = System.getProperty(SERVER_PROPERTY);
        return value == null || value.isEmpty() ? null : HttpUrl.parse(value);
    }

    /** Sends the request to the configured server (same path and query) when one is set. */
    private static Response redirect(Interceptor.Chain chain) throws IOException {
        HttpUrl server = serverSetting();
        if (server == null) return chain.proceed(chain.request());
        HttpUrl url = chain.request().url().newBuilder().scheme(server.scheme()).host(server.host()).port(server.port()).build();
        return chain.proceed(chain.request().newBuilder().url(url).build());
    }

    /** Makes every request of the client follow the server setting. */
    public static OkHttpClient.Builder useServerSetting(OkHttpClient.Builder builder) {
        return builder.addInterceptor(MyApplication::redirect);
    }

    private static void restoreUserData(Context context) {
        String json = (String) SharePreferenceUtils.get(context, KEY_USER, "");
        if (json == null || json.isEmpty()) return;
        try {
            mUserData = new Gson().fromJson(json, UserDetaiBean.class);
        } catch (RuntimeException e) {
            Log.w(TAG, "stored user unreadable", e);
            SharePreferenceUtils.remove(context, KEY_USER);
        }
    }

    public static void saveUserDataToLocal(Context context) {
        if (mUserData == null) {
            SharePreferenceUtils.remove(context, KEY_USER);
        } else {
            SharePreferenceUtils.put(context, KEY_USER, new Gson().toJson(mUserData));
        }
    }

    /**
     * Whether the session token is well formed, belongs to the user id and has not expired: three base64url parts
     * whose payload JSON has "id" equal to the id and "exp" (epoch seconds) in the future.
     */
    public static boolean isSessionCurrent(String authon, int id) {
        if (authon == null) return false;
        String[] parts = authon.split("\\.");
        if (parts.length != 3) return false;
        try {
            String payload = new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP), StandardCharsets.UTF_8);
            JsonObject claims = JsonParser.parseString(payload).getAsJsonObject();
            return claims.has("id") && claims.get("id").getAsInt() == id
                    && claims.has("exp") && claims.get("exp").getAsLong() * 1000L > System.currentTimeMillis();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Admins bypass the paid checks; this build names no admin phone number. */
    public static boolean isAdminPhoneNumber(String phone) {
        return false;
    }

    public static void ensureAdminPrivileges() {
        if (mUserData != null) mUserData.isAdmin = true;
    }

    public boolean isPrivacyAgreed() {
        return (Boolean) SharePreferenceUtils.get(this, KEY_PRIVACY, false);
    }

    public void grantPrivacyConsent() {
        SharePreferenceUtils.put(this, KEY_PRIVACY, true);
        startAds();
    }

    /** The ad SDK starts only once privacy consent is given. */
    private void startAds() {
        TTAdManagerHolder.INSTANCE.ensureInit(this, ready -> kotlin.Unit.INSTANCE);
    }

    /** The Pangle ad app id; this build configures none. */
    public String getPangleAppId() {
        return null;
    }

    /** The app name given to Pangle; null uses the app label. */
    public String getPangleAppName() {
        return null;
    }
}

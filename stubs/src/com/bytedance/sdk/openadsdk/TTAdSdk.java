// Stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk), not served: an SDK that initialises and
// starts fine and serves no ads. init stores the config; start reports success on the main thread.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class TTAdSdk {
    private static final String SDK_VERSION = "0-standin";
    private static volatile TTAdConfig config;
    private static volatile boolean started;
    private static final TTAdManager MANAGER = new TTAdManager() {
        @Override
        public String getSDKVersion() {
            return SDK_VERSION;
        }
    };

    public interface Callback {
        void success();

        void fail(int code, String msg);
    }

    private TTAdSdk() {
    }

    /** Returns whether the config is usable (an app id is given). */
    public static boolean init(Context context, TTAdConfig adConfig) {
        if (context == null || adConfig == null || adConfig.appId == null || adConfig.appId.isEmpty()) {
            return false;
        }
        config = adConfig;
        return true;
    }

    public static void start(final Callback callback) {
        final boolean ok = config != null;
        if (ok) started = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) return;
                if (ok) callback.success();
                else callback.fail(4000, "TTAdSdk.init has not succeeded");
            }
        });
    }

    /** The manager once start has succeeded, else null. */
    public static TTAdManager getAdManager() {
        return started ? MANAGER : null;
    }
}

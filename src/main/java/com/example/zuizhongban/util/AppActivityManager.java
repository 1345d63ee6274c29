package com.example.zuizhongban.util;

import android.app.Activity;

import java.lang.ref.WeakReference;

/** Knows the activity that was resumed last; MyApplication feeds it from the activity lifecycle. */
public final class AppActivityManager {
    private static final AppActivityManager INSTANCE = new AppActivityManager();
    private WeakReference<Activity> current = new WeakReference<>(null);

    private AppActivityManager() {
    }

    public static AppActivityManager getInstance() {
        return INSTANCE;
    }

    public Activity getCurrentActivity() {
        return current.get();
    }

    public void setCurrentActivity(Activity activity) {
        current = new WeakReference<>(activity);
    }
}

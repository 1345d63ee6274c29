/*
 * Wraps platform calls that need API 26 or later in static helpers: one builds a notification
 * channel, and two overloads register a broadcast receiver with flags, from the tab activity or
 * from the floating-window service. The helpers do no version check themselves, so callers must
 * guard the API level before calling.
 */
package com.example.zuizhongban;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.example.zuizhongban.activity.MainTabActivity;
import com.example.zuizhongban.flow.FloatingWindowService;

/**
 * API级别兼容性辅助类
 * 封装需要特定API级别的方法调用
 */
public final class ApiCompatHelper {

    /**
     * 创建通知渠道（API 26+）
     */
    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * 注册广播接收器（带标志）
     */
    public static Intent registerReceiver(MainTabActivity activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        // Returns whatever the platform call returns: the first sticky broadcast that matches the
        // filter, or null.
        return activity.registerReceiver(receiver, filter, flags);
    }

    /**
     * 注册广播接收器（带标志，Service版本）
     */
    public static Intent registerReceiver(FloatingWindowService service, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return service.registerReceiver(receiver, filter, flags);
    }
}

/*
 * Decides whether the send instructions appear, from a mode stored in the voice_playback
 * preferences: always, hidden for the current local day, or never. rememberChoice stores the mode
 * and, for the day option, today's date key; shouldShow then compares that key with the current
 * one through suppressed.
 */
package com.example.zuizhongban.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Stores whether the send instruction should be shown. */
public final class SendGuidePreferences {
    /**
     * Stored as plain ints; any value other than TODAY or NEVER makes suppressed return false, so
     * the guide shows.
     */
    public static final int ALWAYS = 0;
    public static final int TODAY = 1;
    public static final int NEVER = 2;

    private static final String MODE = "send_guide_mode";
    private static final String DAY = "send_guide_day";

    private SendGuidePreferences() {
    }

    public static boolean shouldShow(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("voice_playback", Context.MODE_PRIVATE);
        return !suppressed(
                preferences.getInt(MODE, ALWAYS),
                preferences.getString(DAY, ""),
                dayKey(System.currentTimeMillis()));
    }

    public static void rememberChoice(Context context, int choice) {
        SharedPreferences.Editor editor = context.getSharedPreferences("voice_playback", Context.MODE_PRIVATE)
                .edit()
                .putInt(MODE, choice)
                .remove("send_guide_seen");
        // Only the day option keeps a date; the other modes clear it so that an old day is never
        // matched later.
        if (choice == TODAY) {
            editor.putString(DAY, dayKey(System.currentTimeMillis()));
        } else {
            editor.remove(DAY);
        }
        editor.apply();
    }

    /**
     * TODAY suppresses only while the saved key equals today's key, so the guide returns once the
     * date changes. An empty saved day never equals a formatted key.
     */
    static boolean suppressed(int mode, String savedDay, String today) {
        return mode == NEVER || (mode == TODAY && today.equals(savedDay));
    }

    /**
     * SimpleDateFormat uses the default time zone, so a day ends at local midnight; Locale.ROOT
     * keeps the digits ASCII so the keys compare reliably.
     */
    static String dayKey(long timestampMillis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(timestampMillis));
    }
}

/*
 * Rate-limits dialogs and prompts by storing, per key, the wall-clock time each was last shown in
 * one SharedPreferences file and comparing it against a cooldown chosen by key. canShow and
 * markShown are the core pair: callers check, show, then mark, or use checkAndMark to do both, and
 * the tagged overloads only build a "type_tag" key. getElapsedTime and getRemainingCooldown read
 * the same stored times, and the reset methods delete them. A null context is treated as nothing
 * recorded rather than an error.
 */
package com.example.zuizhongban.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class DialogCooldownManager {

    private static final String TAG = "DialogCooldownManager";
    private static final String PREF_NAME = "dialog_cooldown";
    /**
     * Stored keys are this prefix plus the type or tagged key, e.g. "last_shown_update_home" for
     * type "update" with tag "home".
     */
    private static final String KEY_PREFIX = "last_shown_";

    // 冷却时间配置
    private static final long COOLDOWN_10_SEC = 10 * 1000;            // 10秒
    /**
     * The products are computed in int and then widened to long; the largest, 24 hours, is
     * 86,400,000 and stays within int range.
     */
    private static final long COOLDOWN_3_SEC = 3 * 1000;              // 3秒
    private static final long COOLDOWN_5_MIN = 5 * 60 * 1000;         // 5分钟
    private static final long COOLDOWN_10_MIN = 10 * 60 * 1000;       // 10分钟
    private static final long COOLDOWN_30_MIN = 30 * 60 * 1000;       // 30分钟
    private static final long COOLDOWN_1_HOUR = 60 * 60 * 1000;       // 1小时
    private static final long COOLDOWN_12_HOURS = 12 * 60 * 60 * 1000; // 12小时
    private static final long COOLDOWN_24_HOURS = 24 * 60 * 60 * 1000; // 24小时

    // 弹窗类型标识
    public static final String DIALOG_TRIAL_HINT = "trial_hint";
    public static final String DIALOG_PAY_HINT = "pay_hint";
    public static final String DIALOG_RECORD_PERMISSION = "record_permission";
    public static final String DIALOG_STORAGE_PERMISSION = "storage_permission";
    public static final String DIALOG_AD_UNLOCK = "ad_unlock";
    public static final String DIALOG_FLOATING_PERMISSION = "floating_permission";
    public static final String DIALOG_VIP_PROMO = "vip_promo";
    public static final String DIALOG_UPDATE = "update";
    public static final String DIALOG_VIP_AGREEMENT = "vip_agreement";
    public static final String DIALOG_LOGIN_HINT = "login_hint";
    /** 普通 Toast / 轻提示 */
    public static final String TOAST_GENERAL = "toast_general";

    /**
     * 获取弹窗的冷却时间
     */
    private static long getCooldownTime(String dialogType) {
        // A null type would throw here. Both callers reject null before calling. A tagged key
        // ("update_<tag>") takes its type's cooldown; any type not listed gets the 3-second default.
        for (String type : new String[] {DIALOG_UPDATE, DIALOG_VIP_PROMO, DIALOG_VIP_AGREEMENT}) {
            if (dialogType.startsWith(type + "_")) dialogType = type;
        }
        switch (dialogType) {
            case DIALOG_UPDATE:
                // 更新弹窗：12小时冷却
                return COOLDOWN_12_HOURS;
            case DIALOG_VIP_PROMO:
                // 会员促销页面：12小时冷却
                return COOLDOWN_12_HOURS;
            case DIALOG_VIP_AGREEMENT:
                // 自动续费协议等：不占用冷却，每次可弹
                return 0L;
            default:
                return COOLDOWN_3_SEC;
        }
    }

    /**
     * 检查弹窗是否可以显示
     * @param context 上下文
     * @param dialogType 弹窗类型
     * @return true表示可以显示，false表示在冷却期内
     */
    public static boolean canShow(Context context, String dialogType) {
        if (context == null || dialogType == null) {
            return true;
        }

        long cooldownTime = getCooldownTime(dialogType);
        // A zero cooldown skips the stored time entirely, so agreement dialogs always pass even
        // after markShown has written a timestamp.
        if (cooldownTime <= 0) {
            return true;
        }

        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // A key never marked reads as 0, so elapsed equals the current epoch time and exceeds
        // every cooldown: a first showing is always allowed.
        long lastShownTime = prefs.getLong(KEY_PREFIX + dialogType, 0);
        long currentTime = System.currentTimeMillis();

        long elapsedTime = currentTime - lastShownTime;
        // Example: an update dialog marked two hours ago has 7,200,000 ms elapsed, below
        // 43,200,000, so it is blocked and the log reports 36000 seconds left.
        boolean canShow = elapsedTime >= cooldownTime;

        if (!canShow) {
            Log.d(TAG, "弹窗 [" + dialogType + "] 仍在冷却中，剩余 " +
                    ((cooldownTime - elapsedTime) / 1000) + " 秒");
        }

        return canShow;
    }

    /**
     * 标记弹窗已显示
     * @param context 上下文
     * @param dialogType 弹窗类型
     */
    public static void markShown(Context context, String dialogType) {
        if (context == null || dialogType == null) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a canShow right after sees the new time.
        prefs.edit()
                .putLong(KEY_PREFIX + dialogType, System.currentTimeMillis())
                .apply();

        Log.d(TAG, "弹窗 [" + dialogType + "] 已标记为已显示");
    }

    /**
     * 检查弹窗是否可以显示（带标签）
     * @param context 上下文
     * @param dialogType 弹窗类型
     * @param tag 标签（用于区分不同场景的同类型弹窗）
     * @return true表示可以显示，false表示在冷却期内
     */
    public static boolean canShow(Context context, String dialogType, String tag) {
        // A null tag or type is concatenated as the text "null", so the null-type guard in the
        // two-argument method never fires from here.
        String key = dialogType + "_" + tag;
        return canShow(context, key);
    }

    /**
     * 标记弹窗已显示（带标签）
     * @param context 上下文
     * @param dialogType 弹窗类型
     * @param tag 标签
     */
    public static void markShown(Context context, String dialogType, String tag) {
        // Must build the same key as the tagged canShow, or marks and checks would land on
        // different entries.
        String key = dialogType + "_" + tag;
        markShown(context, key);
    }

    /**
     * 重置弹窗冷却时间
     * @param context 上下文
     * @param dialogType 弹窗类型
     */
    public static void resetCooldown(Context context, String dialogType) {
        if (context == null || dialogType == null) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().remove(KEY_PREFIX + dialogType).apply();

        Log.d(TAG, "弹窗 [" + dialogType + "] 冷却时间已重置");
    }

    /**
     * 重置所有弹窗冷却时间
     * @param context 上下文
     */
    public static void resetAllCooldowns(Context context) {
        if (context == null) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // clear() removes every key in this preferences file, tagged ones included.
        prefs.edit().clear().apply();

        Log.d(TAG, "所有弹窗冷却时间已重置");
    }

    /**
     * 获取弹窗距离上次显示的时间（毫秒）
     * @param context 上下文
     * @param dialogType 弹窗类型
     * @return 距离上次显示的时间（毫秒），如果从未显示则返回 Long.MAX_VALUE
     */
    public static long getElapsedTime(Context context, String dialogType) {
        if (context == null || dialogType == null) {
            return Long.MAX_VALUE;
        }

        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        long lastShownTime = prefs.getLong(KEY_PREFIX + dialogType, 0);
        // Zero doubles as "never shown", matching the default read in canShow.
        if (lastShownTime == 0) {
            return Long.MAX_VALUE;
        }

        return System.currentTimeMillis() - lastShownTime;
    }

    /**
     * 获取弹窗剩余冷却时间
     * @param context 上下文
     * @param dialogType 弹窗类型
     * @return 剩余冷却时间（毫秒），0表示可以显示
     */
    public static long getRemainingCooldown(Context context, String dialogType) {
        if (context == null || dialogType == null) {
            return 0;
        }

        long cooldownTime = getCooldownTime(dialogType);
        if (cooldownTime <= 0) {
            return 0;
        }

        // Long.MAX_VALUE for a never-shown key always meets the cooldown, so it yields 0 here.
        // Example: a VIP promo marked 11 hours ago leaves 43,200,000 − 39,600,000 = 3,600,000 ms.
        long elapsedTime = getElapsedTime(context, dialogType);
        if (elapsedTime >= cooldownTime) {
            return 0;
        }

        return cooldownTime - elapsedTime;
    }

    /**
     * 检查弹窗是否可以显示，可以则立即标记
     * @param context 上下文
     * @param dialogType 弹窗类型
     * @return true表示可以显示并已标记，false表示在冷却期内
     */
    public static boolean checkAndMark(Context context, String dialogType) {
        // The mark happens only on success, so a blocked attempt does not restart the timer.
        if (canShow(context, dialogType)) {
            markShown(context, dialogType);
            return true;
        }
        return false;
    }
}

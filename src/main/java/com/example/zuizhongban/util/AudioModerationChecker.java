/*
 * Static helpers that turn a caller-supplied moderation flag into a go/no-go answer, adding
 * logging and optional Toast messages. checkModerationStatus returns the flag unchanged and only
 * adds side effects on failure, while showModerationStatusInfo informs without blocking.
 * buildModerationFailureMessage and logModerationStateChange only format text. No state is kept
 * between calls, so they may be called in any order.
 */
package com.example.zuizhongban.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * 音频审核状态检查工具类
 *
 * 简化是否需要播放（审核通过与否），提供统一接口
 * 支持Toast提示
 */
public class AudioModerationChecker {
    private static final String TAG = "🛡️AudioModerationChecker";

    /**
     * 检查音频审核状态是否通过
     *
     * @param isModerationPassed 审核是否通过
     * @param context 上下文（用于Toast提示）
     * @param showToast 是否显示提示
     * @return true=通过，false=未通过（应该阻止播放）
     */
    public static boolean checkModerationStatus(boolean isModerationPassed, Context context, boolean showToast) {
        if (!isModerationPassed) {
            Log.w(TAG, "❌ 音频未通过审核，操作被阻止");

            // The Toast needs a Context, so a null context still returns false but shows nothing;
            // the message speaks of saving, so it fits save flows.
            if (showToast && context != null) {
                Toast.makeText(context, "音频正在审核中或未通过审核，暂时无法保存", Toast.LENGTH_LONG).show();
            }

            return false;
        }

        Log.i(TAG, "✅ 音频审核通过，允许操作");
        return true;
    }

    /**
     * 检查音频审核状态（自动显示提示）
     *
     * @param isModerationPassed 审核是否通过
     * @param context 上下文
     * @return true=通过，false=未通过
     */
    public static boolean checkModerationStatus(boolean isModerationPassed, Context context) {
        // This overload always asks for the Toast on failure.
        return checkModerationStatus(isModerationPassed, context, true);
    }

    /**
     * 显示音频审核状态信息提示（不阻止操作，只显示提示）
     *
     * @param context 上下文
     * @param isModerationPassed 审核是否通过
     */
    public static void showModerationStatusInfo(Context context, boolean isModerationPassed) {
        // With no context the method returns before logging too, so nothing is recorded.
        if (context == null) {
            return;
        }

        if (isModerationPassed) {
            Toast.makeText(context, "✅ 音频审核通过", Toast.LENGTH_SHORT).show();
            Log.i(TAG, "✅ 音频审核通过");
        } else {
            Toast.makeText(context, "⏳ 音频正在审核中，请稍后...", Toast.LENGTH_LONG).show();
            Log.w(TAG, "⏳ 音频正在审核中");
        }
    }

    /**
     * 构建审核失败消息
     *
     * @param reason 失败原因（可能为null）
     * @return 完整的失败消息
     */
    public static String buildModerationFailureMessage(String reason) {
        if (reason != null && !reason.trim().isEmpty()) {
            // 限制原因长度（避免太长）
            if (reason.length() > 50) {
                // The length check uses the untrimmed text: a 60-character reason keeps its first
                // 47 characters plus "...", giving 50 in all.
                reason = reason.substring(0, 47) + "...";
            }
            return "音频内容不符合规范：" + reason;
        }

        return "音频内容不符合规范，无法保存";
    }

    /**
     * 记录审核状态变更日志
     *
     * @param oldStatus 旧状态
     * @param newStatus 新状态
     * @param reason 原因
     */
    public static void logModerationStateChange(boolean oldStatus, boolean newStatus, String reason) {
        String newText = newStatus ? "通过" : "未通过";
        String oldText = oldStatus ? "通过" : "未通过";

        Log.i(TAG, String.format("🔄 审核状态变更: %s -> %s, 原因: %s",
                oldText, newText, reason != null ? reason : "无"));
    }
}

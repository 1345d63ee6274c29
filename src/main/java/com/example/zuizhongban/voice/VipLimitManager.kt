/*
 * Decides whether the current user may play or send a voice clip and records each use. A caller
 * asks canPlayAudio or canSendAudio before acting and calls recordPlayUsage or recordSendUsage
 * afterwards, because the checks never change any count. Each decision follows the same chain: no
 * stored user is refused, a user with VIP privileges passes, an available free-trial credit
 * passes, and otherwise a per-day counter in its own SharedPreferences file is compared with its
 * limit. Both counters are zeroed whenever the stored reset date differs from today's date string.
 */
package com.example.zuizhongban.voice

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.example.zuizhongban.bean.UserDetaiBean
import com.example.zuizhongban.util.FreeTrialLedger
import com.example.zuizhongban.util.FreeTrialManager
import com.example.zuizhongban.util.SharePreferenceUtils
import com.google.gson.Gson

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.Pair

/**
 * VIP限制管理器
 * 管理非VIP用户的语音功能使用限制
 */
class VipLimitManager private constructor(private val context: Context) {
    
    companion object {
        private const val PREFS_NAME = "vip_limit_prefs"
        private const val KEY_PLAY_COUNT = "play_count"
        private const val KEY_SEND_COUNT = "send_count"
        private const val KEY_LAST_RESET_DATE = "last_reset_date"
        /**
         * Daily limits for non-VIP users without trial credit: three plays and one send.
         */
        private const val MAX_PLAY_COUNT = 3
        private const val MAX_SEND_COUNT = 1
        
        @Volatile
        private var instance: VipLimitManager? = null
        
        fun getInstance(context: Context): VipLimitManager {
            return instance ?: synchronized(this) {
                // Double-checked locking on the volatile field creates one instance per process;
                // keeping applicationContext stops the singleton from holding whatever Context the
                // first caller passed.
                instance ?: VipLimitManager(context.applicationContext).also { instance = it }
            }
        }
    }
    
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    
    /**
     * 获取当前用户信息
     */
    private fun getCurrentUser(): UserDetaiBean? {
        // The user is parsed from the JSON under the "user" key on every call; a missing key, an
        // empty value or any parse exception yields null, which the rest of the class treats as
        // not logged in.
        return try {
            if (SharePreferenceUtils.contains(context, "user")) {
                val userJson = SharePreferenceUtils.get(context, "user", "") as String
                if (userJson.isNotEmpty()) {
                    Gson().fromJson(userJson, UserDetaiBean::class.java)
                } else {
                    null
                }
            } else {
                null
            }
        } catch (e: Exception) {
            Log.e("VipLimitManager", "获取用户信息失败: ${e.message}")
            null
        }
    }
    
    /**
     * 检查用户是否有VIP特权
     */
    fun hasVipPrivileges(): Boolean {
        val user = getCurrentUser()
        return user?.hasVipPrivileges() ?: false
    }
    
    /**
     * 检查并重置每日计数器
     */
    private fun checkAndResetCounters() {
        // Days are local-calendar strings, so the reset happens on the first call after local
        // midnight; on first use the stored date is empty, which also differs and zeroes both
        // counters.
        val today = dateFormat.format(Date())
        val lastResetDate = prefs.getString(KEY_LAST_RESET_DATE, "")
        
        if (lastResetDate != today) {
            prefs.edit()
                .putInt(KEY_PLAY_COUNT, 0)
                .putInt(KEY_SEND_COUNT, 0)
                .putString(KEY_LAST_RESET_DATE, today)
                .apply()
            Log.d("VipLimitManager", "重置每日计数器")
        }
    }
    
    /**
     * 检查是否可以播放音频
     * @return Pair<Boolean, String> 第一个值表示是否可以播放，第二个值是提示信息
     */
    fun canPlayAudio(): Pair<Boolean, String> {
        // 检查用户是否已登录
        val currentUser = getCurrentUser()
        if (currentUser == null) {
            return Pair(false, "请先登录后再使用语音播放功能")
        }
        
        // VIP用户无限制
        if (hasVipPrivileges()) {
            return Pair(true, "")
        }

        // 已有可用免费试用额度，放行（消耗逻辑在recordPlayUsage中）
        if (FreeTrialManager.hasAvailable(context, FreeTrialLedger.Feature.VOICE_PLAY)) {
            return Pair(true, "")
        }

        // Reset before reading so a count left from an earlier day does not block today.
        checkAndResetCounters()

        val currentCount = prefs.getInt(KEY_PLAY_COUNT, 0)
        // Example: counts 0, 1 and 2 allow a play and 3 refuses; the count is not incremented
        // here.
        return if (currentCount < MAX_PLAY_COUNT) {
            Pair(true, "")
        } else {
            Pair(false, "非VIP用户每日只能播放${MAX_PLAY_COUNT}次音频，请升级VIP享受无限制体验")
        }
    }
    
    /**
     * 检查是否可以发送音频
     * @return Pair<Boolean, String> 第一个值表示是否可以发送，第二个值是提示信息
     */
    fun canSendAudio(): Pair<Boolean, String> {
        // 检查用户是否已登录
        val currentUser = getCurrentUser()
        if (currentUser == null) {
            return Pair(false, "请先登录后再使用语音发送功能")
        }
        
        // VIP用户无限制
        if (hasVipPrivileges()) {
            return Pair(true, "")
        }

        // 已有可用免费试用额度，放行（消耗逻辑在recordSendUsage中）
        if (FreeTrialManager.hasAvailable(context, FreeTrialLedger.Feature.VOICE_SEND)) {
            return Pair(true, "")
        }

        checkAndResetCounters()

        val currentCount = prefs.getInt(KEY_SEND_COUNT, 0)
        // With a limit of one, only a count of 0 allows a send.
        return if (currentCount < MAX_SEND_COUNT) {
            Pair(true, "")
        } else {
            Pair(false, "非VIP用户每日只能发送${MAX_SEND_COUNT}次音频，请升级VIP享受无限制体验")
        }
    }
    
    /**
     * 记录一次播放使用
     */
    fun recordPlayUsage() {
        // There is no login check here: without a stored user hasVipPrivileges is false, so a
        // trial credit or the daily count is still used.
        if (hasVipPrivileges()) return
        // 试用额度优先：消耗成功则本次不再累加每日使用量
        if (FreeTrialManager.consume(context, FreeTrialLedger.Feature.VOICE_PLAY)) return

        checkAndResetCounters()
        val currentCount = prefs.getInt(KEY_PLAY_COUNT, 0)
        // Read-then-write with apply(), so the count can pass the limit if recording happens
        // without a prior successful check; getUsageInfo clamps remaining values at zero for that
        // case.
        prefs.edit().putInt(KEY_PLAY_COUNT, currentCount + 1).apply()
        Log.d("VipLimitManager", "记录播放次数: ${currentCount + 1}/${MAX_PLAY_COUNT}")
    }
    
    /**
     * 记录一次发送使用
     */
    fun recordSendUsage() {
        if (hasVipPrivileges()) return
        // 试用额度优先：消耗成功则本次不再累加每日使用量
        if (FreeTrialManager.consume(context, FreeTrialLedger.Feature.VOICE_SEND)) return

        checkAndResetCounters()
        val currentCount = prefs.getInt(KEY_SEND_COUNT, 0)
        prefs.edit().putInt(KEY_SEND_COUNT, currentCount + 1).apply()
        Log.d("VipLimitManager", "记录发送次数: ${currentCount + 1}/${MAX_SEND_COUNT}")
    }
    
    /**
     * 获取使用统计信息
     */
    fun getUsageInfo(): UsageInfo {
        // Trial credits are not reflected in these figures; the counts shown are only the daily
        // counters.
        val currentUser = getCurrentUser()
        if (currentUser == null) {
            return UsageInfo(
                isVip = false,
                playCount = 0,
                maxPlayCount = MAX_PLAY_COUNT,
                sendCount = 0,
                maxSendCount = MAX_SEND_COUNT,
                remainingPlays = 0,
                remainingSends = 0,
                isLoggedIn = false
            )
        }
        
        if (hasVipPrivileges()) {
            // VIP results report limits of 0 with Int.MAX_VALUE remaining, so the max fields
            // cannot be read as limits here; the status texts test isVip instead.
            return UsageInfo(
                isVip = true,
                playCount = 0,
                maxPlayCount = 0,
                sendCount = 0,
                maxSendCount = 0,
                remainingPlays = Int.MAX_VALUE,
                remainingSends = Int.MAX_VALUE,
                isLoggedIn = true
            )
        }
        
        checkAndResetCounters()
        val playCount = prefs.getInt(KEY_PLAY_COUNT, 0)
        val sendCount = prefs.getInt(KEY_SEND_COUNT, 0)
        
        // Example: playCount 4 gives remainingPlays maxOf(0, 3 - 4) = 0.
        return UsageInfo(
            isVip = false,
            playCount = playCount,
            maxPlayCount = MAX_PLAY_COUNT,
            sendCount = sendCount,
            maxSendCount = MAX_SEND_COUNT,
            remainingPlays = maxOf(0, MAX_PLAY_COUNT - playCount),
            remainingSends = maxOf(0, MAX_SEND_COUNT - sendCount),
            isLoggedIn = true
        )
    }
    
    /**
     * 使用统计信息数据类
     */
    data class UsageInfo(
        val isVip: Boolean,
        val isLoggedIn: Boolean,
        val playCount: Int,
        val maxPlayCount: Int,
        val sendCount: Int,
        val maxSendCount: Int,
        val remainingPlays: Int,
        val remainingSends: Int
    ) {
        /**
         * Login state is tested before VIP, so a logged-out result always reads 未登录.
         */
        fun getPlayStatusText(): String {
            return when {
                !isLoggedIn -> "未登录"
                isVip -> "VIP用户 - 无限制"
                else -> "今日播放: $playCount/$maxPlayCount"
            }
        }
        
        fun getSendStatusText(): String {
            return when {
                !isLoggedIn -> "未登录"
                isVip -> "VIP用户 - 无限制"
                else -> "今日发送: $sendCount/$maxSendCount"
            }
        }
    }
}

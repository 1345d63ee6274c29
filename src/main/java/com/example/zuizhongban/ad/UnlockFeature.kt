package com.example.zuizhongban.ad

/**
 * Each constant names one feature that can be unlocked.
 */
enum class UnlockFeature {
    VOICE_RECORD,     // 录音
    FLOATING_WINDOW,  // 悬浮窗
    VOICE_PLAY,       // 播放语音
    VOICE_SEND,       // 发送语音
    EMERGENCY_ALERT   // 紧急警报

}

package com.example.zuizhongban.ad

import android.os.Build

/** Whether this device may use the ad SDK at all: Android 5/6 (API 21-23) must not. */
object AdRuntimePolicy {
    fun canUseAds(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
}

/*
 * Brings the TTAdSdk ad SDK up once per process and tells callers when ads can be requested.
 * ensureInit rejects callers when the ad policy or privacy consent forbids ads, and answers at
 * once if the SDK is ready. Otherwise it queues the callback and goes through initSdkInternal,
 * doInit (init on the main thread), startSdk and waitForSdkReady, which polls for a non-null ad
 * manager. Four volatile flags shared by these steps record progress, and failure paths clear them
 * so a later ensureInit can resume. Every outcome ends in dispatchResult, which answers and
 * removes the queued callbacks.
 */
package com.example.zuizhongban.ad

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdManager
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTCustomController
import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig
import com.example.zuizhongban.MyApplication
import java.util.concurrent.CopyOnWriteArrayList

object TTAdManagerHolder {

    private const val TAG = "TTAdManagerHolder"

    /**
     * Set just before TTAdSdk.init and cleared only if that call or startSdk throws. While it is
     * true, initSdkInternal never reaches doInit again.
     */
    @Volatile private var hasInit = false
    @Volatile private var hasStart = false
    /**
     * True only between issuing TTAdSdk.start and its success or fail callback. It keeps startSdk
     * from issuing a second start in that window.
     */
    @Volatile private var isStarting = false
    /**
     * Set to true only in waitForSdkReady, once getAdManager returns non-null.
     */
    @Volatile private var isAdManagerReady = false

    /**
     * Serves both to move init onto the main thread and to schedule the 500 ms polling, so polling
     * retries run on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Callbacks can be added from any thread while a dispatch is iterating. Each queued callback
     * receives exactly one result, and leaves the list as it gets it.
     */
    private val pendingCallbacks = CopyOnWriteArrayList<(Boolean) -> Unit>()

    /**
     * Policy refusal and missing consent answer false without queuing anything. If the application
     * context is not a MyApplication, the consent check does not apply. Any other not-ready call
     * is answered later by dispatchResult, possibly before this method returns.
     */
    fun ensureInit(context: Context, callback: (Boolean) -> Unit) {
        Log.i(TAG, "【穿山甲SDK】ensureInit 被调用")

        // 规则：Android 5/6 直接禁止使用穿山甲
        if (!AdRuntimePolicy.canUseAds()) {
            Log.i(TAG, "【穿山甲SDK】Android 5/6 跳过初始化")
            callback(false)
            return
        }

        // 隐私策略：未同意时禁止调用初始化
        val myApp = context.applicationContext as? MyApplication
        if (myApp != null && !myApp.isPrivacyAgreed) {
            Log.w(TAG, "【穿山甲SDK】✗ 用户未同意隐私政策，禁止初始化SDK")
            callback(false)
            return
        }

        if (isSdkReady()) {
            Log.i(TAG, "【穿山甲SDK】✓ SDK已就绪，直接回调成功")
            callback(true)
            return
        }

        Log.i(TAG, "【穿山甲SDK】SDK未就绪，添加到待处理回调列表")
        // Queued before initSdkInternal because that call can dispatch synchronously on the main
        // thread. For example, doInit throwing calls dispatchResult(false) at once, and a callback
        // added afterwards would never hear that result.
        pendingCallbacks.add(callback)

        initSdkInternal(context.applicationContext)
    }

    fun ensureInit(activity: Activity, onResult: (Boolean) -> Unit) {
        ensureInit(activity.applicationContext, onResult)
    }

    /**
     * The policy check comes first, so the stored flags never report ready where ads are
     * disallowed.
     */
    fun isSdkReady(): Boolean {
        // 即使内部变量意外为 true，也要过政策开关（Android 5/6 直接 false）
        return AdRuntimePolicy.canUseAds() && hasInit && hasStart && isAdManagerReady
    }

    /**
     * Beyond isSdkReady, this re-reads the SDK's ad manager so a manager that has become null
     * still reports false.
     */
    fun canRequestAds(): Boolean {
        if (!AdRuntimePolicy.canUseAds()) return false
        return isSdkReady() && TTAdSdk.getAdManager() != null
    }

    fun getAdManager(): TTAdManager? {
        if (!AdRuntimePolicy.canUseAds()) return null
        return if (isSdkReady()) TTAdSdk.getAdManager() else null
    }

    /**
     * Once hasInit is true, this resumes from the recorded flags instead of re-initialising. After
     * a failed start (hasStart false, isStarting false), it calls startSdk again. After a polling
     * timeout (hasStart true, manager not ready), it begins a fresh waitForSdkReady round at
     * attempt 0.
     */
    private fun initSdkInternal(appContext: Context) {
        if (hasInit) {
            Log.i(TAG, "【穿山甲SDK】SDK已初始化过")
            if (isSdkReady()) {
                Log.i(TAG, "【穿山甲SDK】✓ SDK已就绪，通知回调")
                dispatchResult(true)
            } else if (!hasStart) {
                if (isStarting) {
                    Log.i(TAG, "【穿山甲SDK】SDK正在启动，继续等待现有回调")
                } else {
                    Log.i(TAG, "【穿山甲SDK】SDK尚未启动，重新调用 start")
                    startSdk()
                }
            } else {
                Log.i(TAG, "【穿山甲SDK】SDK已初始化但未就绪，等待就绪...")
                waitForSdkReady()
            }
            return
        }

        // 初始化必须在主线程执行
        val task = {
            // A second task posted before the first ran finds the SDK initialised and leaves it.
            if (!hasInit) doInit(appContext, buildConfig(appContext))
        }
        // On the main thread the init runs inline, so queued callbacks may already be answered
        // when ensureInit returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task()
        } else {
            mainHandler.post { task() }
        }
    }

    private fun doInit(context: Context, config: TTAdConfig) {
        Log.i(TAG, "【穿山甲SDK】========== 开始初始化穿山甲SDK ==========")

        try {
            // Marked before the SDK call so that a request arriving during init takes the resume
            // branch of initSdkInternal. The catch below undoes it so the next ensureInit attempts
            // a full init again.
            hasInit = true
            TTAdSdk.init(context, config)
            Log.i(TAG, "【穿山甲SDK】✓ TTAdSdk.init 调用成功")
            startSdk()
        } catch (e: Exception) {
            hasInit = false
            isStarting = false
            hasStart = false
            isAdManagerReady = false
            Log.e(TAG, "【穿山甲SDK】✗ SDK初始化失败: ${e.message}", e)
            dispatchResult(false)
        }
    }

    /**
     * Answers true at once if already started and ready. Otherwise it starts the SDK unless a
     * start is already in flight, in which case the queued callbacks wait for that start's
     * outcome.
     */
    private fun startSdk() {
        if (hasStart && isAdManagerReady) {
            Log.i(TAG, "【穿山甲SDK】✓ SDK已启动且就绪")
            dispatchResult(true)
            return
        }

        if (isStarting) {
            Log.i(TAG, "【穿山甲SDK】SDK启动请求已在进行")
            return
        }

        try {
            isStarting = true
            Log.i(TAG, "【穿山甲SDK】调用 TTAdSdk.start()...")

            TTAdSdk.start(object : TTAdSdk.Callback {
                override fun success() {
                    isStarting = false
                    hasStart = true

                    try {
                        // Only the log depends on this lookup. The try keeps a failure here from
                        // skipping waitForSdkReady below.
                        val sdkVersion = TTAdSdk.getAdManager()?.sdkVersion ?: "未知"
                        Log.i(TAG, "【穿山甲SDK】========== SDK启动成功 ==========")
                        Log.i(TAG, "【穿山甲SDK】✓ SDK版本: $sdkVersion")
                    } catch (_: Exception) {
                        Log.i(TAG, "【穿山甲SDK】✓ SDK启动成功（版本获取失败）")
                    }

                    // A successful start alone does not mark the SDK ready. Readiness waits for
                    // the ad manager to appear.
                    waitForSdkReady()
                }

                override fun fail(errorCode: Int, errorMsg: String?) {
                    isStarting = false
                    hasStart = false
                    isAdManagerReady = false
                    Log.e(TAG, "【穿山甲SDK】✗ SDK启动失败")
                    Log.e(TAG, "  • 错误码: $errorCode")
                    Log.e(TAG, "  • 错误信息: $errorMsg")
                    dispatchResult(false)
                }
            })

        } catch (e: Exception) {
            isStarting = false
            hasStart = false
            isAdManagerReady = false
            Log.e(TAG, "【穿山甲SDK】✗ 调用 TTAdSdk.start 异常：${e.message}", e)
            dispatchResult(false)
        }
    }

    /**
     * Checks at attempts 0 through 30, 500 ms apart, so about 15 seconds pass before the timeout
     * answers false. Attempt 30 finding no manager is the last check.
     */
    private fun waitForSdkReady(attempt: Int = 0) {
        // Keeps readiness from ever being recorded without a successful start.
        if (!hasStart) {
            isAdManagerReady = false
            Log.e(TAG, "【穿山甲SDK】SDK尚未启动，不能把 AdManager 判定为就绪")
            dispatchResult(false)
            return
        }

        // A throwing lookup is treated like a null manager and simply retried.
        val adManager = try {
            TTAdSdk.getAdManager()
        } catch (_: Exception) {
            null
        }

        if (adManager != null) {
            isAdManagerReady = true
            Log.i(TAG, "【穿山甲SDK】✓ AdManager已就绪（尝试${attempt + 1}次）")
            Log.i(TAG, "【穿山甲SDK】========== SDK完全就绪，可以请求广告 ==========")
            dispatchResult(true)
            return
        }

        if (attempt >= 30) {
            Log.e(TAG, "【穿山甲SDK】✗ 初始化超时（已尝试30次），AdManager仍为null")
            isAdManagerReady = false
            dispatchResult(false)
            return
        }

        // Logs attempts 0, 5, …, 25, shown as 1/30, 6/30, …, 26/30. Attempt 30 returns above
        // before reaching here.
        if (attempt == 0 || attempt % 5 == 0) {
            Log.d(TAG, "【穿山甲SDK】等待 AdManager 就绪... (尝试${attempt + 1}/30)")
        }

        mainHandler.postDelayed({ waitForSdkReady(attempt + 1) }, 500)
    }

    private fun buildConfig(context: Context): TTAdConfig {
        val myApp = context.applicationContext as? MyApplication

        val appId = myApp?.getPangleAppId() ?: "YOUR_PANGLE_APP_ID"

        // Falls back to the label the package manager reports for this app.
        val appName = myApp?.getPangleAppName()
            ?: context.applicationInfo.loadLabel(context.packageManager).toString()

        val isPrivacyAgreed = myApp?.isPrivacyAgreed ?: false

        return TTAdConfig.Builder()
            .appId(appId)
            .appName(appName)
            .useMediation(true)
            .debug(false)
            .themeStatus(0)
            .supportMultiProcess(false)
            .allowShowNotify(true)
            .directDownloadNetworkType(4)
            .titleBarTheme(1)
            .customController(object : TTCustomController() {
                // Every permission hook in this controller returns false, and each identifier
                // getter supplies no device value. The mediation privacy config is a bare subclass
                // with no overrides.
                override fun alist(): Boolean = false

                override fun getMediationPrivacyConfig(): MediationPrivacyConfig =
                    object : MediationPrivacyConfig() {}

                override fun isCanUsePhoneState(): Boolean = false

                override fun getDevImei(): String = ""

                override fun getAndroidId(): String = ""

                override fun getMacAddress(): String = ""

                override fun getDevOaid(): String = ""

                override fun isCanUseWifiState(): Boolean = false

                override fun isCanUseWriteExternal(): Boolean = false

                override fun isCanUseAndroidId(): Boolean = false

                override fun isCanUsePermissionRecordAudio(): Boolean = false

                override fun isCanUseLocation(): Boolean = false
            })
            .build()
    }

    /**
     * Iteration runs over a snapshot of the copy-on-write list, so removing entries inside the
     * loop is allowed. A callback that throws is logged and does not stop the remaining callbacks
     * from being answered.
     */
    private fun dispatchResult(success: Boolean) {
        if (pendingCallbacks.isEmpty()) {
            Log.d(TAG, "【穿山甲SDK】无待处理回调")
            return
        }

        Log.i(TAG, "【穿山甲SDK】通知 ${pendingCallbacks.size} 个待处理回调，结果: ${if (success) "✓ 成功" else "✗ 失败"}")

        // Each dispatched callback is removed on its own; one queued meanwhile waits for the next result.
        for (pendingCallback in pendingCallbacks) {
            pendingCallbacks.remove(pendingCallback)
            try {
                pendingCallback(success)
            } catch (e: Exception) {
                Log.e(TAG, "【穿山甲SDK】✗ 通知初始化结果异常：${e.message}", e)
            }
        }

        Log.d(TAG, "【穿山甲SDK】✓ 回调列表已清空")
    }
}

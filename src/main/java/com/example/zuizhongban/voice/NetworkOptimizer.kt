/*
 * Builds an OkHttp client whose timeouts depend on a quick connection probe, and maps the device's
 * active network to a transport label. getOptimizedHttpClient runs measureNetworkSpeed first, then
 * keeps the default timeouts or switches to longer ones by comparing the elapsed milliseconds with
 * FAST_NETWORK_THRESHOLD. getRetryStrategy applies the same threshold to a speed the caller
 * supplies.
 */
package com.example.zuizhongban.voice

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

/**
 * 网络优化工具类
 * 提供网络连接优化和重试策略
 */
object NetworkOptimizer {
    
    // 网络速度测试URL
    private val TEST_URL = VoicePackConfig.getApiUrl("api/health")
    private const val FAST_NETWORK_THRESHOLD = 500L // 500ms作为快速网络的阈值
    
    /**
     * 获取优化后的HTTP客户端
     */
    suspend fun getOptimizedHttpClient(context: Context?): OkHttpClient = withContext(Dispatchers.IO) {
        // The blocking probe runs on every call, so building a client can first wait up to the
        // probe's 5 s connect timeout.
        val networkSpeed = measureNetworkSpeed()
        
        // Timeouts are set on the builder returned by useServerSetting, so these values replace
        // any timeouts it set.
        val builder = com.example.zuizhongban.MyApplication.useServerSetting(OkHttpClient.Builder())
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
        
        // 根据网络速度调整配置
        if (networkSpeed > FAST_NETWORK_THRESHOLD) {
            // 慢网络，增加超时时间
            builder.connectTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
        }
        
        return@withContext builder.build()
    }
    
    /**
     * 测量网络速度
     */
    private suspend fun measureNetworkSpeed(): Long = withContext(Dispatchers.IO) {
        // Any exception, including a timeout or an unusable TEST_URL, yields 1000 ms, which is
        // above the threshold and selects the slow-network timeouts.
        try {
            val url = URL(TEST_URL)
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            
            val startTime = System.currentTimeMillis()
            // Only connect() is timed, so the figure covers opening the connection, not a request
            // or response. Example: 620 ms exceeds 500 and selects the 20/60/60 s timeouts.
            connection.connect()
            val endTime = System.currentTimeMillis()
            
            connection.disconnect()
            
            return@withContext endTime - startTime
        } catch (e: Exception) {
            // 如果测试失败，返回默认值
            return@withContext 1000L
        }
    }
    
    /**
     * 获取网络类型
     */
    fun getNetworkType(context: Context): String {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = connectivityManager.activeNetwork
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            
            return when {
                // Wi-Fi is tested first, so a network reporting several transports is labelled
                // WIFI; no active network gives null capabilities and thus UNKNOWN.
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "WIFI"
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "CELLULAR"
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> "ETHERNET"
                else -> "UNKNOWN"
            }
        } else {
            @Suppress("DEPRECATION")
            val networkInfo = connectivityManager.activeNetworkInfo
            return when (networkInfo?.type) {
                ConnectivityManager.TYPE_WIFI -> "WIFI"
                ConnectivityManager.TYPE_MOBILE -> "CELLULAR"
                ConnectivityManager.TYPE_ETHERNET -> "ETHERNET"
                else -> "UNKNOWN"
            }
        }
    }
    
    /**
     * 根据网络状况获取建议的重试策略
     */
    fun getRetryStrategy(networkSpeed: Long): RetryStrategy {
        // Speeds above 500 ms get RetryStrategy(1, 3000L); 500 ms or less, including exactly 500,
        // gets RetryStrategy(2, 1000L).
        return if (networkSpeed > FAST_NETWORK_THRESHOLD) RetryStrategy(1, 3000L) else RetryStrategy(2, 1000L)
    }
}

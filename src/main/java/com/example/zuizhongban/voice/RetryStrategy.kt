package com.example.zuizhongban.voice

import kotlinx.coroutines.delay
import java.io.IOException

/** How often a failed voice-pack request is tried again (NetworkOptimizer.getRetryStrategy picks one). */
data class RetryStrategy(val maxRetries: Int, val retryDelayMs: Long) {
    /**
     * Runs [block]; a network failure or a server error (IOException) is tried again up to [maxRetries]
     * times, [retryDelayMs] apart. Other failures (the server refusing the request) are final at once.
     */
    suspend fun <T> run(block: suspend () -> T): T {
        var retries = 0
        while (true) {
            try {
                return block()
            } catch (e: IOException) {
                if (retries++ >= maxRetries) throw e
                delay(retryDelayMs)
            }
        }
    }
}

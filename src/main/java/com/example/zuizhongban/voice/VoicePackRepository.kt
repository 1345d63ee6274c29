package com.example.zuizhongban.voice

import android.content.Context
import android.net.Uri
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import java.io.File
import java.io.IOException

/** A voice pack; voices are only filled by the detail request. */
data class VoicePack(
    val name: String = "",
    val title: String = "",
    val description: String = "",
    val cover: String = "",
    val count: Int = 0,
    val voices: List<VoiceItem>? = null
)

/** One voice of a pack; duration in milliseconds. */
data class VoiceItem(
    val id: String = "",
    val name: String = "",
    val url: String = "",
    val duration: Long = 0,
    val packName: String = ""
)

/** The server refused a request (4xx): not tried again. */
class VoicePackException(message: String) : Exception(message)

/** The voice-pack API (VoicePackConfig.getApiUrl) over NetworkOptimizer's client, retried by its strategy. */
class VoicePackRepository(context: Context) {
    private val appContext = context.applicationContext
    private val gson = Gson()
    @Volatile private var client: OkHttpClient? = null
    @Volatile private var latencyMs = 0L

    suspend fun getVoicePacks(): List<VoicePack> =
        gson.fromJson(get("api/voice-packs"), Array<VoicePack>::class.java).toList()

    suspend fun getVoicePack(name: String): VoicePack =
        gson.fromJson(get("api/voice-packs/" + Uri.encode(name)), VoicePack::class.java)

    /** The number of packs the server reports as healthy, or an IOException. */
    suspend fun checkHealth(): Int {
        val health = gson.fromJson(get("api/health"), JsonObject::class.java)
        if (health.get("status")?.asString != "ok") throw IOException("服务状态异常")
        return health.get("packs")?.asInt ?: 0
    }

    /** The voice's audio in the cache, downloaded through the server setting the first time. */
    suspend fun download(voice: VoiceItem): File {
        val file = File(appContext.cacheDir, "voice_packs/${voice.packName}/${voice.id}.wav")
        if (file.length() > 0) return file
        val bytes = retrying { call(voice.url) { it.bytes() } }
        return withContext(Dispatchers.IO) {
            file.parentFile?.mkdirs()
            val part = File(file.path + ".part")
            part.writeBytes(bytes)
            if (!part.renameTo(file)) throw IOException("无法保存音频")
            file
        }
    }

    private suspend fun get(path: String): String = retrying { call(VoicePackConfig.getApiUrl(path)) { it.string() } }

    // The strategy follows the latency of the last request (fast network: more, quicker retries); its waits run
    // off the main thread.
    private suspend fun <T> retrying(block: suspend () -> T): T =
        withContext(Dispatchers.IO) { NetworkOptimizer.getRetryStrategy(latencyMs).run(block) }

    private suspend fun <T> call(url: String, read: (ResponseBody) -> T): T {
        val http = client ?: NetworkOptimizer.getOptimizedHttpClient(appContext).also { client = it }
        return withContext(Dispatchers.IO) {
            val started = System.currentTimeMillis()
            try {
                http.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    val body = response.body ?: throw IOException("空响应")
                    if (response.isSuccessful) return@use read(body)
                    val message = errorMessage(body.string()) ?: "HTTP ${response.code}"
                    if (response.code >= 500) throw IOException(message) else throw VoicePackException(message)
                }
            } finally {
                latencyMs = System.currentTimeMillis() - started
            }
        }
    }

    private fun errorMessage(json: String): String? =
        runCatching { gson.fromJson(json, JsonObject::class.java).get("error").asString }.getOrNull()
}

package com.example.zuizhongban.voice

import com.example.zuizhongban.MyApplication

/** Where the voice-pack API lives: the server setting when it is set, else the app's own server. */
object VoicePackConfig {
    private const val DEFAULT_BASE_URL = "http://203.0.113.10:9081/"

    fun getApiUrl(path: String): String {
        val server = System.getProperty(MyApplication.SERVER_PROPERTY)
        val base = if (server.isNullOrEmpty()) DEFAULT_BASE_URL else server
        return base.trimEnd('/') + "/" + path.trimStart('/')
    }
}

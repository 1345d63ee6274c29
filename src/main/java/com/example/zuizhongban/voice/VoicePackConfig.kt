package com.example.zuizhongban.voice

import com.zhouyou.http.EasyHttp

/** Where the voice-pack API lives: the app's server, whose base MyApplication sets from the server setting. */
object VoicePackConfig {
    fun getApiUrl(path: String): String = EasyHttp.getBaseUrl().trimEnd('/') + "/" + path.trimStart('/')
}

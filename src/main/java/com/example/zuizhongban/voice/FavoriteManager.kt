package com.example.zuizhongban.voice

import android.content.Context
import com.google.gson.Gson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** A favourite voice; addedAt orders the list. */
data class FavoriteItem(
    val id: String = "",
    val name: String = "",
    val url: String = "",
    val packName: String = "",
    val duration: Long = 0,
    val addedAt: Long = 0
)

/** The favourite voices, kept as JSON in SharedPreferences in the order they were added. */
class FavoriteManager private constructor(private val appContext: Context) {
    private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val gson = Gson()
    private val _favorites = MutableStateFlow<List<FavoriteItem>>(emptyList())
    val favorites: StateFlow<List<FavoriteItem>> = _favorites.asStateFlow()

    init {
        runCatching { reload() }
    }

    /** Reads the stored favourites again; throws when they can't be read. */
    @Synchronized
    fun reload() {
        val json = prefs.getString(KEY, null)
        _favorites.value = if (json == null) emptyList() else gson.fromJson(json, Array<FavoriteItem>::class.java).toList()
    }

    fun isFavorite(id: String): Boolean = _favorites.value.any { it.id == id }

    /** Adds the voice or takes it out again; true when it is a favourite afterwards. */
    @Synchronized
    fun toggle(voice: VoiceItem): Boolean {
        val list = _favorites.value
        if (list.any { it.id == voice.id }) {
            save(list.filter { it.id != voice.id })
            return false
        }
        save(list + FavoriteItem(voice.id, voice.name, voice.url, voice.packName, voice.duration, System.currentTimeMillis()))
        return true
    }

    @Synchronized
    fun remove(ids: Collection<String>) {
        save(_favorites.value.filter { it.id !in ids })
    }

    private fun save(list: List<FavoriteItem>) {
        _favorites.value = list
        prefs.edit().putString(KEY, gson.toJson(list)).apply()
    }

    companion object {
        private const val PREFS = "voice_favorites"
        private const val KEY = "favorites"
        private var instance: FavoriteManager? = null

        /** One manager per process (per application context). */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): FavoriteManager {
            val app = context.applicationContext
            return instance?.takeIf { it.appContext === app } ?: FavoriteManager(app).also { instance = it }
        }
    }
}

/*
 * VoiceDetailViewModel loads one pack by name through the repository in viewModelScope and
 * publishes the outcome as a VoiceDetailState. It derives a set of favourite ids from the
 * FavoriteManager and hands playback to a VoicePlayer. VoicePlayer downloads a voice, then plays
 * the file with MediaPlayer. Its playingId is set from the tap until stop runs, and stop is shared
 * by a second tap, completion, failure and onCleared. The factories at the end build the view
 * model for Compose.
 */
package com.example.zuizhongban.voice

import android.media.MediaPlayer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * loading defaults to true, so a screen shows the spinner before the first load finishes.
 */
data class VoiceDetailState(val loading: Boolean = true, val pack: VoicePack? = null, val error: String? = null)

/** One pack's voices, their favourite marks and playback. */
class VoiceDetailViewModel(
    private val repository: VoicePackRepository,
    private val favoriteManager: FavoriteManager
) : ViewModel() {
    private val _state = MutableStateFlow(VoiceDetailState())
    val state: StateFlow<VoiceDetailState> = _state.asStateFlow()
    /**
     * A set makes the per-row favourite check a membership test; its first value is taken from the
     * manager at once.
     */
    val favoriteIds: StateFlow<Set<String>> = favoriteManager.favorites.map { list -> list.mapTo(HashSet()) { it.id } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, favoriteManager.favorites.value.mapTo(HashSet()) { it.id })
    private val player = VoicePlayer(repository)
    val playingId: StateFlow<String?> = player.playingId
    val playError: StateFlow<String?> = player.error
    /**
     * The remembered name lets load skip repeats and tells retry what to fetch.
     */
    private var packName: String? = null

    fun load(packName: String) {
        if (packName == this.packName) return
        this.packName = packName
        retry()
    }

    fun retry() {
        // retry before any load does nothing.
        val name = packName ?: return
        // Resetting to a fresh loading state drops the old pack and error while the fetch runs.
        _state.value = VoiceDetailState(loading = true)
        viewModelScope.launch {
            _state.value = try {
                VoiceDetailState(loading = false, pack = repository.getVoicePack(name))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                VoiceDetailState(loading = false, error = failureText(e))
            }
        }
    }

    fun toggleFavorite(voice: VoiceItem) {
        // The returned flag is ignored; the mark updates through favoriteIds.
        favoriteManager.toggle(voice)
    }

    /** Plays the voice, or stops it when it is the one playing. */
    fun play(voice: VoiceItem) = player.toggle(viewModelScope, voice)

    override fun onCleared() {
        // Clearing the view model stops playback and releases the MediaPlayer.
        player.stop()
    }
}

/** Downloads a voice (through the server setting) and plays the file with MediaPlayer. */
class VoicePlayer(private val repository: VoicePackRepository) {
    private val _playingId = MutableStateFlow<String?>(null)
    val playingId: StateFlow<String?> = _playingId.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    private var player: MediaPlayer? = null
    private var job: Job? = null

    fun toggle(scope: CoroutineScope, voice: VoiceItem) {
        // This must be read before stop, which resets playingId to null.
        val again = _playingId.value == voice.id
        // Stopping first cancels any earlier download and releases the earlier player, so only one
        // voice plays at a time.
        stop()
        if (again) return
        // The id is set before the download, so the stop icon shows while the file is still being
        // fetched.
        _playingId.value = voice.id
        _error.value = null
        job = scope.launch {
            try {
                val file = repository.download(voice)
                player = MediaPlayer().apply {
                    setDataSource(file.absolutePath)
                    // When the voice finishes, stop resets playingId and the button returns to
                    // play.
                    setOnCompletionListener { stop() }
                    prepare()
                    start()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // stop also cancels this very job, but the assignment after it does not suspend,
                // so the error text is still set; it stays until the next toggle clears it.
                stop()
                _error.value = "播放失败：" + failureText(e)
            }
        }
    }

    fun stop() {
        // The job is cancelled before the player is released, then the id is cleared last.
        job?.cancel()
        job = null
        player?.release()
        player = null
        _playingId.value = null
    }
}

/**
 * modelClass is ignored; both factories build the same VoiceDetailViewModel from the same two
 * dependencies.
 */
class VoiceDetailFactory(
    private val repository: VoicePackRepository,
    private val favoriteManager: FavoriteManager
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = VoiceDetailViewModel(repository, favoriteManager) as T
}

class VoiceDetailFactoryV2(
    private val repository: VoicePackRepository,
    private val favoriteManager: FavoriteManager
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = VoiceDetailViewModel(repository, favoriteManager) as T
}

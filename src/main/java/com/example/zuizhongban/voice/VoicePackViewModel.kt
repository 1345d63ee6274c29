/*
 * Holds the list and health states as StateFlows for the list screen. refresh() runs once from
 * init and again on each retry, and checkHealth() fills a separate status line. Both catch
 * ordinary failures and turn them into text through failureText, but rethrow cancellation.
 */
package com.example.zuizhongban.voice

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * loading defaults to true, so the first frame shows the spinner before init's refresh has a
 * result.
 */
data class VoicePackListState(val loading: Boolean = true, val packs: List<VoicePack> = emptyList(), val error: String? = null)

/** The pack list: loads on creation; refresh() doubles as retry; checkHealth() reports the server's state. */
class VoicePackViewModel(private val repository: VoicePackRepository) : ViewModel() {
    private val _state = MutableStateFlow(VoicePackListState())
    val state: StateFlow<VoicePackListState> = _state.asStateFlow()
    private val _health = MutableStateFlow<String?>(null)
    val health: StateFlow<String?> = _health.asStateFlow()
    private var loadJob: Job? = null

    init {
        refresh()
    }

    fun refresh() {
        // Cancelling the previous load keeps a slow older response from overwriting a newer one.
        loadJob?.cancel()
        // copy keeps the current packs while the spinner shows.
        _state.value = _state.value.copy(loading = true, error = null)
        loadJob = viewModelScope.launch {
            _state.value = try {
                VoicePackListState(loading = false, packs = repository.getVoicePacks())
            } catch (e: CancellationException) {
                // Rethrown so that a cancel from a newer refresh() or from viewModelScope ending
                // is not shown as a load error.
                throw e
            } catch (e: Exception) {
                // Keeps the last good packs next to the error text.
                VoicePackListState(loading = false, packs = _state.value.packs, error = failureText(e))
            }
        }
    }

    fun checkHealth() {
        _health.value = "检查中..."
        // No job is tracked here, so two quick presses run two checks and the one that ends last
        // sets the text.
        viewModelScope.launch {
            _health.value = try {
                "服务正常（${repository.checkHealth()}个语音包）"
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                "服务异常：${failureText(e)}"
            }
        }
    }
}

/**
 * A null or blank message, such as "  ", becomes "网络错误"; any other message is shown as it is.
 */
internal fun failureText(e: Exception): String = e.message?.takeIf { it.isNotBlank() } ?: "网络错误"

/**
 * create ignores modelClass and always builds a VoicePackViewModel, so this factory fits only
 * requests for that class.
 */
class VoicePackViewModelFactory(private val repository: VoicePackRepository) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = VoicePackViewModel(repository) as T
}

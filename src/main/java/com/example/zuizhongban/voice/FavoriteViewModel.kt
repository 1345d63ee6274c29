/*
 * FavoriteViewModel holds the favourites page state as StateFlows: query, sort order, batch mode,
 * selected ids and a load error. items combines the manager's favourites with the query and order
 * through arrangeFavorites and is collected eagerly in viewModelScope. Loading happens in init
 * through retry, which turns a failed reload into error text. Deleting passes the selected ids to
 * the manager and then leaves batch mode.
 */
package com.example.zuizhongban.voice

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import java.text.Collator
import java.util.Locale

/** The favourites page: search, sort order, batch selection and deletion, and a load error with retry. */
class FavoriteViewModel(private val favoriteManager: FavoriteManager) : ViewModel() {
    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()
    private val _sortOrder = MutableStateFlow(FavoriteSortOrder.NEWEST)
    val sortOrder: StateFlow<FavoriteSortOrder> = _sortOrder.asStateFlow()
    private val _batchMode = MutableStateFlow(false)
    val batchMode: StateFlow<Boolean> = _batchMode.asStateFlow()
    private val _selected = MutableStateFlow<Set<String>>(emptySet())
    val selected: StateFlow<Set<String>> = _selected.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    /**
     * Any change to the favourites, query or order reruns arrangeFavorites; the initial value is
     * computed at once, so items is filled before the collector first runs.
     */
    val items: StateFlow<List<FavoriteItem>> = combine(favoriteManager.favorites, _query, _sortOrder, ::arrangeFavorites)
        .stateIn(viewModelScope, SharingStarted.Eagerly, arrangeFavorites(favoriteManager.favorites.value, "", FavoriteSortOrder.NEWEST))

    init {
        // The manager's own init swallows read failures, so this reload is where a failure becomes
        // visible as error text.
        retry()
    }

    fun retry() {
        _error.value = try {
            favoriteManager.reload()
            null
        } catch (e: Exception) {
            "收藏加载失败"
        }
    }

    fun setQuery(query: String) {
        _query.value = query
    }

    fun setSortOrder(order: FavoriteSortOrder) {
        _sortOrder.value = order
    }

    fun startBatch() {
        _batchMode.value = true
    }

    fun cancelBatch() {
        _batchMode.value = false
        // Leaving batch mode empties the selection, so the next batch starts with nothing
        // selected.
        _selected.value = emptySet()
    }

    fun toggleSelected(id: String) {
        _selected.value = if (id in _selected.value) _selected.value - id else _selected.value + id
    }

    /** Selects every shown item, or clears the selection when all are selected already. */
    fun selectAll() {
        // Only the rows that are shown count: with a query matching 3 of 10 favourites, selectAll
        // selects those 3. If all 3 are already selected, the whole selection is cleared.
        val shown = items.value.mapTo(HashSet()) { it.id }
        _selected.value = if (_selected.value.containsAll(shown)) emptySet() else shown
    }

    fun deleteSelected() {
        // Ids that are no longer favourites are dropped by the manager's filter.
        favoriteManager.remove(_selected.value)
        cancelBatch()
    }
}

/** The favourites matching the query (voice or pack name, any case), in the given order. */
fun arrangeFavorites(items: List<FavoriteItem>, query: String, order: FavoriteSortOrder): List<FavoriteItem> {
    // Trimming makes "  猫 " match like "猫", and a blank query keep every item.
    val q = query.trim()
    // Each item keeps its stored index as the tie-break for equal addedAt values.
    val found = items.withIndex().filter {
        q.isEmpty() || it.value.name.contains(q, ignoreCase = true) || it.value.packName.contains(q, ignoreCase = true)
    }
    // Equal times keep the order they were added in.
    val byTime = compareBy<IndexedValue<FavoriteItem>>({ it.value.addedAt }, { it.index })
    // Names are compared with Chinese collation rules rather than by code points; equal names keep
    // their stored order because sortedWith is stable.
    val collator = Collator.getInstance(Locale.CHINA)
    return when (order) {
        // reversed flips both keys, so for A(addedAt 5, index 0) and B(addedAt 5, index 1) NEWEST
        // gives B, A and OLDEST gives A, B.
        FavoriteSortOrder.NEWEST -> found.sortedWith(byTime.reversed())
        FavoriteSortOrder.OLDEST -> found.sortedWith(byTime)
        FavoriteSortOrder.NAME -> found.sortedWith { a, b -> collator.compare(a.value.name, b.value.name) }
    }.map { it.value }
}

/**
 * modelClass is ignored, so every request gets a FavoriteViewModel.
 */
class FavoriteViewModelFactory(private val favoriteManager: FavoriteManager) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = FavoriteViewModel(favoriteManager) as T
}

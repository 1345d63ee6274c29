/*
 * Three public screens route into the private FavoriteContent, which draws the favourites page
 * from a FavoriteViewModel's flows. Both FavoriteScreen overloads turn a tapped favourite into its
 * packName and hand it to navigation. FavoritesScreen builds its own manager, view model and
 * VoicePlayer, so a tap plays or stops the voice instead. FavoriteContent shows a top bar whose
 * actions switch with batch mode, an optional search field, and then exactly one body: an error
 * with retry, an empty message, or the list. In batch mode a row tap toggles its selection;
 * otherwise it goes to onItemClick.
 */
package com.example.zuizhongban.voice

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

/** Favourites page of VoicePackApp: an item opens its pack. */
@Composable
fun FavoriteScreen(onNavigateBack: () -> Unit, viewModel: FavoriteViewModel, onNavigateToDetail: (String) -> Unit) {
    // Only the packName of the tapped FavoriteItem reaches the caller.
    FavoriteContent(viewModel, onNavigateBack, showTopBar = true) { onNavigateToDetail(it.packName) }
}

/** The same page for FavoriteRoute's names. */
@Composable
fun FavoriteScreen(vm: FavoriteViewModel, onBack: () -> Unit, onItemClick: (String) -> Unit) {
    FavoriteContent(vm, onBack, showTopBar = true) { onItemClick(it.packName) }
}

/** Favourites page of the overlay: an item plays its voice; onPlaySound hears the url. */
@Composable
fun FavoritesScreen(onBackClick: () -> Unit, onPlaySound: (String) -> Unit = {}, showTopBar: Boolean = true) {
    val context = LocalContext.current
    // remember keeps one getInstance call per composition; the view model comes from the owner's
    // store, so the factory is only used when no instance exists yet.
    val manager = remember { FavoriteManager.getInstance(context) }
    val vm: FavoriteViewModel = viewModel(factory = FavoriteViewModelFactory(manager))
    // The player is remembered so its playing state survives recomposition, and the
    // DisposableEffect below stops playback when the screen leaves composition.
    val player = remember { VoicePlayer(VoicePackRepository(context)) }
    val scope = rememberCoroutineScope()
    DisposableEffect(player) { onDispose { player.stop() } }
    val playingId by player.playingId.collectAsState()
    // playingId drives the 播放中 label on the row that is playing.
    FavoriteContent(vm, onBackClick, showTopBar, playingId) { item ->
        player.toggle(scope, VoiceItem(item.id, item.name, item.url, item.duration, item.packName))
        // onPlaySound is called on every tap, including the one that stops playback.
        onPlaySound(item.url)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FavoriteContent(
    vm: FavoriteViewModel,
    onBack: () -> Unit,
    showTopBar: Boolean,
    playingId: String? = null,
    onItemClick: (FavoriteItem) -> Unit
) {
    val items by vm.items.collectAsState()
    val query by vm.query.collectAsState()
    val order by vm.sortOrder.collectAsState()
    val batch by vm.batchMode.collectAsState()
    val selected by vm.selected.collectAsState()
    val error by vm.error.collectAsState()
    // rememberSaveable keeps the search field open across configuration changes, while the sort
    // menu's open state is only remembered.
    var searchOpen by rememberSaveable { mutableStateOf(false) }
    val showSortMenu = remember { mutableStateOf(false) }
    // Opening the search and setting the query go together, so openSearch("") shows the field with
    // a cleared query.
    val onSearchQueryChange: (String) -> Unit = {
        searchOpen = true
        vm.setQuery(it)
    }
    Column(Modifier.fillMaxSize()) {
        // In batch mode the title counts the selected ids, for example 已选 3 项.
        if (showTopBar) TopAppBar(
            title = { Text(if (batch) "已选 ${selected.size} 项" else "我的收藏") },
            navigationIcon = { IconButton(onClick = onBack, content = FavoriteBackIcon) },
            actions = {
                if (batch) {
                    TextButton(onClick = vm::selectAll, content = FavoriteSelectAllText)
                    // Deleting is disabled while nothing is selected.
                    IconButton(onClick = vm::deleteSelected, enabled = selected.isNotEmpty(), content = FavoriteDeleteIcon)
                    TextButton(onClick = vm::cancelBatch, content = FavoriteCancelText)
                } else {
                    IconButton(onClick = { openSearch(onSearchQueryChange) }, content = FavoriteSearchActionIcon)
                    Box {
                        IconButton(onClick = { showSortMenu.value = true }, content = FavoriteSortIcon)
                        DropdownMenu(expanded = showSortMenu.value, onDismissRequest = { showSortMenu.value = false }) {
                            with(SortOrderMenuContent(vm::setSortOrder, order, showSortMenu)) { invoke() }
                        }
                    }
                    IconButton(onClick = vm::startBatch, content = FavoriteBatchIcon)
                }
            }
        )
        // The field stays open once shown: clearing sets the query to "" without closing it, and
        // an empty query swaps the clear button for the search button.
        if (searchOpen) OutlinedTextField(
            value = query,
            onValueChange = vm::setQuery,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).testTag("favorite_search"),
            singleLine = true,
            leadingIcon = FavoriteSearchIcon,
            placeholder = FavoriteSearchPlaceholderText,
            trailingIcon = {
                if (query.isEmpty()) SearchIconButtonContent(onSearchQueryChange)()
                else IconButton(onClick = { vm.setQuery("") }, content = FavoriteClearIcon)
            }
        )
        // A local copy lets the delegated error value be smart-cast to non-null inside the when.
        val message = error
        // The branches are checked in order, so a load error hides the list even when items exist.
        when {
            message != null -> Column(
                Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally
            ) {
                Text(message, color = MaterialTheme.colorScheme.error)
                Button(onClick = vm::retry, content = FavoriteRetryButtonText)
            }
            items.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                // arrangeFavorites ignores a blank query, so an empty list with a blank query
                // means there are no favourites at all.
                Text(if (query.isBlank()) "暂无收藏" else "没有找到相关收藏", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            else -> LazyColumn(Modifier.fillMaxSize()) {
                // Rows are keyed by id; toggle removes an id that is already present instead of
                // adding it twice.
                items(items, key = { it.id }) { item ->
                    ListItem(
                        headlineContent = { Text(item.name) },
                        supportingContent = { Text("来自 ${item.packName}") },
                        leadingContent = if (batch) {
                            { Checkbox(checked = item.id in selected, onCheckedChange = null) }
                        } else null,
                        trailingContent = if (item.id == playingId) {
                            { Text("播放中", color = MaterialTheme.colorScheme.primary) }
                        } else null,
                        modifier = Modifier.testTag("favorite_item").clickable {
                            if (batch) vm.toggleSelected(item.id) else onItemClick(item)
                        }
                    )
                }
            }
        }
    }
}

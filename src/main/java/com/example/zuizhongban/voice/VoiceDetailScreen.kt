/*
 * Four public wrappers feed the private VoiceDetailContent; they differ only in parameter names
 * and in the grid flag. VoicePackDetailScreen builds its own view model and can hide the top bar.
 * VoiceDetailContent asks the view model to load the pack named by packName and collects four
 * flows: load state, favourite ids, the playing id and the play error. It then shows a spinner, an
 * error with retry, or the voices as a list or two-column grid, each voice with play and favourite
 * buttons from VoiceActions.
 */
package com.example.zuizhongban.voice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.Locale

/** A pack's voices as a list (VoicePackApp, VoicePackFragment). */
@Composable
fun VoiceDetailScreen(packId: String, onNavigateBack: () -> Unit, viewModel: VoiceDetailViewModel) {
    VoiceDetailContent(packId, viewModel, onNavigateBack, grid = false)
}

/** The same page for VoiceDetailRoute's names. */
@Composable
fun VoiceDetailScreen(packName: String, vm: VoiceDetailViewModel, onBack: () -> Unit) {
    VoiceDetailContent(packName, vm, onBack, grid = false)
}

/** A pack's voices as a grid of cards. */
@Composable
fun VoiceDetailScreenV2(packId: String, onNavigateBack: () -> Unit, viewModel: VoiceDetailViewModel) {
    // grid = true lays the voices out as two columns of cards under a full-width header.
    VoiceDetailContent(packId, viewModel, onNavigateBack, grid = true)
}

@Composable
fun VoiceDetailScreenV2(packName: String, vm: VoiceDetailViewModel, onBack: () -> Unit) {
    VoiceDetailContent(packName, vm, onBack, grid = true)
}

/** The overlay's detail page, with its own view model; onPlaySound hears the url of each voice played. */
@Composable
fun VoicePackDetailScreen(packName: String, onBackClick: () -> Unit, onPlaySound: (String) -> Unit = {}, showTopBar: Boolean = true) {
    val context = LocalContext.current
    // The factory is remembered so the repository is built once; viewModel only uses it when the
    // owner holds no VoiceDetailViewModel yet.
    val factory = remember { VoiceDetailFactory(VoicePackRepository(context), FavoriteManager.getInstance(context)) }
    val vm: VoiceDetailViewModel = viewModel(factory = factory)
    VoiceDetailContent(packName, vm, onBackClick, grid = false, showTopBar = showTopBar, onPlaySound = onPlaySound)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun VoiceDetailContent(
    packName: String,
    vm: VoiceDetailViewModel,
    onBack: () -> Unit,
    grid: Boolean,
    showTopBar: Boolean = true,
    onPlaySound: (String) -> Unit = {}
) {
    // The effect reruns when packName changes, and load ignores a repeated name, so recomposition
    // does not fetch again.
    LaunchedEffect(packName) { vm.load(packName) }
    val state by vm.state.collectAsState()
    val favorites by vm.favoriteIds.collectAsState()
    val playingId by vm.playingId.collectAsState()
    val playError by vm.playError.collectAsState()
    val pack = state.pack
    // A play tap also reports the voice's url to onPlaySound, even when the tap stops playback.
    val actions: @Composable (VoiceItem) -> Unit = { voice ->
        VoiceActions(voice, voice.id == playingId, voice.id in favorites, { vm.play(voice); onPlaySound(voice.url) }) {
            vm.toggleFavorite(voice)
        }
    }
    Column(Modifier.fillMaxSize()) {
        if (showTopBar) TopAppBar(
            title = { Text(pack?.title?.ifEmpty { null } ?: packName) },
            navigationIcon = { IconButton(onClick = onBack, content = VoiceDetailBackIcon) }
        )
        // A play error shows above whatever the body currently shows.
        playError?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error) }
        val error = state.error
        // Loading wins over everything; a null pack without an error still lands in the failure
        // branch, with nothing after 加载失败：.
        when {
            state.loading -> Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
                CircularProgressIndicator()
            }
            // Past this branch pack is smart-cast to non-null for the grid and list.
            error != null || pack == null -> Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
                Text("加载失败：${error ?: ""}", color = MaterialTheme.colorScheme.error)
                Button(onClick = vm::retry, content = VoiceDetailScreenSlots.retryLabel)
            }
            grid -> LazyVerticalGrid(GridCells.Fixed(2), Modifier.fillMaxSize()) {
                // maxLineSpan makes the header take the full width of both columns.
                item(span = { GridItemSpan(maxLineSpan) }) { PackHeader(pack) }
                // voices may be null, in which case no cards are drawn; rows are keyed by voice
                // id.
                items(pack.voices.orEmpty(), key = { it.id }) { voice ->
                    Card(Modifier.padding(8.dp)) {
                        Column(Modifier.padding(12.dp)) {
                            Text(voice.name, style = MaterialTheme.typography.titleSmall)
                            Text(seconds(voice), color = MaterialTheme.colorScheme.onSurfaceVariant)
                            actions(voice)
                        }
                    }
                }
            }
            else -> LazyColumn(Modifier.fillMaxSize()) {
                item { PackHeader(pack) }
                items(pack.voices.orEmpty(), key = { it.id }) { voice ->
                    ListItem(
                        headlineContent = { Text(voice.name) },
                        supportingContent = { Text(seconds(voice)) },
                        trailingContent = { actions(voice) }
                    )
                }
                // Only the list form ends with the 100 dp spacer.
                item(content = VoiceDetailScreenSlots.listEndSpacer)
            }
        }
    }
}

@Composable
private fun PackHeader(pack: VoicePack) {
    Column(Modifier.padding(16.dp)) {
        if (pack.description.isNotEmpty()) Text(pack.description, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The count uses orEmpty as well, so a null voice list shows 共0条语音.
        Text("共${pack.voices.orEmpty().size}条语音", color = MaterialTheme.colorScheme.primary)
    }
}

@Composable
private fun VoiceActions(voice: VoiceItem, playing: Boolean, favorite: Boolean, onPlay: () -> Unit, onFavorite: () -> Unit) {
    Row {
        IconButton(onClick = onPlay) {
            // The icon and its description switch together: Stop with 停止 while the voice plays,
            // PlayArrow with 播放 otherwise.
            Icon(
                if (playing) Icons.Default.Stop else Icons.Default.PlayArrow,
                contentDescription = (if (playing) "停止 " else "播放 ") + voice.name,
                tint = MaterialTheme.colorScheme.primary
            )
        }
        IconButton(onClick = onFavorite) {
            Icon(
                if (favorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                contentDescription = (if (favorite) "取消收藏 " else "收藏 ") + voice.name,
                tint = MaterialTheme.colorScheme.tertiary
            )
        }
    }
}

/**
 * Milliseconds become seconds with one decimal, for example 12345 becomes 12.3秒; Locale.ROOT keeps
 * the decimal point a dot.
 */
private fun seconds(voice: VoiceItem) = String.format(Locale.ROOT, "%.1f秒", voice.duration / 1000.0)

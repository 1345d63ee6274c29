/*
 * Shows the voice-pack list and its bottom controls, driven by VoicePackViewModel. The screen
 * collects the view model's state and health flows, so each new value recomposes it. The body
 * shows one of four views: a spinner, an error, an empty notice or the pack cards. Pressing the
 * record button first checks the permissions in VOICE_PACK_PERMISSIONS. When they are granted,
 * openRecorder switches the host's ViewPager to its first page. Otherwise a dialog asks for them
 * through ActivityCompat, using the Activity that findActivity pulls out of the composition's
 * Context.
 */
package com.example.zuizhongban.voice

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import com.example.zuizhongban.R
import com.example.zuizhongban.util.Toast

/**
 * Identifies this permission request in the result that the host activity receives; any other
 * request code there belongs to some other request.
 */
private const val REQUEST_VOICE_PACK_PERMISSIONS = 1101
/**
 * The record button's granted check and the dialog's request both read this array, so adding an
 * entry changes both at once.
 */
private val VOICE_PACK_PERMISSIONS = arrayOf(Manifest.permission.RECORD_AUDIO) // the cache needs no storage permission

/**
 * The voice-pack list. The favourites button and the tab buttons (batch download, local voice, settings) show
 * only where the host gives them; 浮窗 opens the voice-pack overlay over a FragmentActivity host.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VoicePackListScreen(
    onNavigateToDetail: (String) -> Unit,
    viewModel: VoicePackViewModel,
    onNavigateBack: () -> Unit = {},
    showBackButton: Boolean = false,
    onBackClick: () -> Unit = onNavigateBack,
    onNavigateToFavorites: (() -> Unit)? = null,
    onNavigateToBatchDownload: (() -> Unit)? = null,
    onNavigateToLocalVoice: (() -> Unit)? = null,
    onNavigateToSettings: (() -> Unit)? = null
) {
    // collectAsState re-reads the StateFlow on each emission, so every refresh() step (loading,
    // result, error) recomposes the body below.
    val state by viewModel.state.collectAsState()
    val health by viewModel.health.collectAsState()
    val context = LocalContext.current
    // Keyed on context, so the Activity lookup runs again only when the Context changes. The
    // result is null when no Activity sits in the wrapper chain, and then the overlay button stays
    // hidden and the dialog requests nothing.
    val activity = remember(context) { context.findActivity() }
    // Set when the record button finds a permission missing; it is the only thing that shows the
    // AlertDialog at the end of this function.
    var askPermission by remember { mutableStateOf(false) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("语音包") },
                navigationIcon = {
                    if (showBackButton) IconButton(onClick = onBackClick) { VoicePackListBackIcon.invoke() }
                },
                actions = {
                    if (onNavigateToFavorites != null) IconButton(onClick = onNavigateToFavorites) { VoicePackListFavoritesIcon.invoke() }
                    IconButton(onClick = viewModel::checkHealth) { VoicePackListHealthCheckIcon.invoke() }
                    IconButton(onClick = viewModel::refresh) { VoicePackListRefreshIcon.invoke() }
                }
            )
        },
        bottomBar = {
            Column(Modifier.fillMaxWidth().padding(12.dp)) {
                // Each tab pairs a label with a nullable callback, and a null callback leaves that
                // tab out. With all three null the row stays empty but still takes its place in
                // the Column.
                val tabs = listOf("批量下载" to onNavigateToBatchDownload, "本地语音" to onNavigateToLocalVoice, "设置" to onNavigateToSettings)
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceEvenly) {
                    for ((label, onClick) in tabs) if (onClick != null) TextButton(onClick = onClick) { Text(label) }
                }
                Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(12.dp)) {
                    // The overlay button needs both no back button and a FragmentActivity host.
                    // The `is` check smart-casts activity, so VoicePackOverlay.show receives a
                    // FragmentActivity. When the button is left out, the record button's
                    // weight(1f) fills the whole row.
                    if (!showBackButton && activity is FragmentActivity) Button(
                        onClick = { VoicePackOverlay.show(activity) },
                        modifier = Modifier.weight(1f),
                        content = VoicePackListButtonLabels.overlayLabel
                    )
                    Button(
                        onClick = {
                            val granted = VOICE_PACK_PERMISSIONS.all {
                                // all() passes only if every listed permission is granted; one
                                // missing permission is enough to open the dialog.
                                ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
                            }
                            if (granted) openRecorder(context, activity) else askPermission = true
                        },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                        content = VoicePackListButtonLabels.recordLabel
                    )
                }
            }
        }
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // Null until checkHealth() first runs, then "检查中..." until the server answers.
            health?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) }
            // Read once so the error branch and its message use the same value.
            val error = state.error
            // The branches are tested in order, so loading wins over everything. A failed refresh
            // keeps the old packs in state, but this error branch hides them until the next
            // successful load.
            when {
                state.loading -> Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
                    CircularProgressIndicator()
                    Text("加载中...", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                error != null -> Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
                    Text("加载失败：$error", color = MaterialTheme.colorScheme.error)
                    Button(onClick = viewModel::refresh, content = VoicePackListButtonLabels.errorRetryLabel)
                }
                state.packs.isEmpty() -> Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
                    Text("暂无语音包", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Button(onClick = viewModel::refresh, content = VoicePackListButtonLabels.emptyRetryLabel)
                }
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // Keys are pack names, and LazyColumn throws if two items share a key, so the
                    // list must not repeat a name.
                    items(state.packs, key = { it.name }) { pack ->
                        Card(onClick = { onNavigateToDetail(pack.name) }, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
                            Column(Modifier.padding(16.dp)) {
                                // ifEmpty falls back to name only for an empty title; a title made
                                // only of spaces is shown as it is.
                                Text(pack.title.ifEmpty { pack.name }, style = MaterialTheme.typography.titleMedium)
                                if (pack.description.isNotEmpty()) Text(pack.description, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                // count comes from the list response, because voices stays null
                                // until the detail request fills it.
                                Text("${pack.count}条语音", color = MaterialTheme.colorScheme.primary)
                            }
                        }
                    }
                }
            }
        }
    }
    // Confirm clears the flag before it asks the system, so the dialog closes whatever the user
    // answers. Nothing reopens the recorder afterwards; the user presses record again, and the
    // check then passes.
    if (askPermission) AlertDialog(
        onDismissRequest = { askPermission = false },
        title = { VoicePackPermissionDialogTitle.invoke() },
        text = { VoicePackPermissionDialogText.invoke() },
        confirmButton = {
            TextButton(onClick = {
                askPermission = false
                activity?.let { ActivityCompat.requestPermissions(it, VOICE_PACK_PERMISSIONS, REQUEST_VOICE_PACK_PERMISSIONS) }
            }, content = VoicePackListButtonLabels.agreeLabel)
        },
        dismissButton = { TextButton(onClick = { askPermission = false }, content = VoicePackListButtonLabels.cancelLabel) }
    )
}

/** Recording happens on the main screen's first page: go there, or say so where there is none. */
private fun openRecorder(context: Context, activity: Activity?) {
    // Null either when there is no Activity or when the Activity's layout has no vp_main; both
    // cases fall back to the toast.
    val pages = activity?.findViewById<ViewPager>(R.id.vp_main)
    if (pages == null) {
        Toast.makeText(context, "请回到首页按住按钮录音", Toast.LENGTH_SHORT).show()
        return
    }
    // The overlay is hidden before switching pages, so it does not stay over the first page.
    VoicePackOverlay.hide()
    pages.currentItem = 0
}

/**
 * Walks the ContextWrapper chain through baseContext; a ContextThemeWrapper around an Activity,
 * for example, gives that Activity back, and an application Context gives null.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

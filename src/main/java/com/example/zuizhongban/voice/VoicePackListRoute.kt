/*
 * Builds the list destination from a repository remembered for the composition and a list view
 * model scoped to the back-stack entry; selecting a pack navigates to the detail route for that
 * name.
 */
package com.example.zuizhongban.voice

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** 列表页路由 */
@Composable
internal fun VoicePackListRoute(
    scope: AnimatedContentScope, backStackEntry: NavBackStackEntry, navController: NavHostController
) {
    val context        = LocalContext.current
    val repo           = remember { VoicePackRepository(context) }
    // The factory ignores modelClass and always returns a VoicePackViewModel, so it fits only this
    // request.
    val listViewModel: VoicePackViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = VoicePackViewModel(repo) as T
    })

    VoicePackListScreen({ packName -> navController.navigate("voice_pack_detail/$packName") }, listViewModel)
}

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

/** 详情页路由 */
@Composable
internal fun VoiceDetailRoute(
    scope: AnimatedContentScope, backStackEntry: NavBackStackEntry, navController: NavHostController
) {
    // A missing argument becomes an empty pack name rather than a null.
    val packName = backStackEntry.arguments?.getString("packName") ?: ""
    val context  = LocalContext.current
    val repo     = remember { VoicePackRepository(context) }
    val mgr      = remember { FavoriteManager.getInstance(context) }
    // Each navigation to the detail page is a new back-stack entry, so it gets a new ViewModel.
    // packName goes to the screen, not to the ViewModel.
    val detailViewModel: VoiceDetailViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = VoiceDetailViewModel(repo, mgr) as T
    })

    // Popping returns to the list entry and its retained ViewModel.
    VoiceDetailScreen(packName, { navController.popBackStack() }, detailViewModel)
}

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
    val favoriteManager = remember { FavoriteManager.getInstance(context) }
    // Each navigation to the detail page is a new back-stack entry, so it gets a new ViewModel.
    // packName goes to the screen, not to the ViewModel.
    val detailViewModel: VoiceDetailViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = VoiceDetailViewModel(repo, favoriteManager) as T
    })

    // Popping returns to the list entry and its retained ViewModel.
    VoiceDetailScreen(packName, { navController.popBackStack() }, detailViewModel)
}

/*
 * Renders the voice-pack detail destination for one back-stack entry and picks one of two screen
 * variants by the overlay's useV2 flag. It reads the packName argument and builds a repository
 * that is remembered across recompositions. Its view models come from factories, so they are
 * scoped to the entry. Both variants share the favorites singleton and a back action built from
 * the nav controller plus the callback.
 */
class VoiceDetailRoute(
    private val overlay: VoicePackOverlay,
    private val navController: NavHostController,
    private val onBackClick: () -> Unit
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        // If the arguments bundle or the key is missing, the name becomes an empty string, so the
        // screen always receives a non-null value.
        val packName = backStackEntry.arguments?.getString("packName") ?: ""
        val context = LocalContext.current
        // remember keeps one repository for this composition, so recompositions do not create new
        // instances for the factories.
        val repository = remember { VoicePackRepository(context) }
        val vm: VoicePackViewModel = viewModel(
            factory = VoicePackViewModelFactory(repository)
        )
        if (overlay.useV2) {
            val favoriteManager = remember { FavoriteManager.getInstance(context) }
            val detailVM: VoiceDetailViewModel = viewModel(
                factory = VoiceDetailFactoryV2(repository, favoriteManager)
            )
            VoiceDetailScreenV2(
                packName = packName,
                onBack = VoiceDetailBackActionV2(navController, onBackClick),
                vm = detailVM
            )
        } else {
            val favoriteManager = remember { FavoriteManager.getInstance(context) }
            val detailVM: VoiceDetailViewModel = viewModel(
                factory = VoiceDetailFactory(repository, favoriteManager)
            )
            VoiceDetailScreen(
                packName = packName,
                onBack = VoiceDetailBackAction(navController, onBackClick),
                vm = detailVM
            )
        }
    }
}

/*
 * Renders the favorites destination. It fetches the shared favorites manager, gets a view model
 * through a factory bound to it, and passes the screen back and item-click actions built from the
 * nav controller.
 */
package com.example.zuizhongban.voice

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class FavoriteRoute(
    private val navController: NavHostController,
    private val onBackClick: () -> Unit
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        val context = LocalContext.current
        val favoriteManager = remember { FavoriteManager.getInstance(context) }
        val favoriteVM: FavoriteViewModel = viewModel(
            factory = FavoriteViewModelFactory(favoriteManager)
        )

        // The back action combines the controller with onBackClick, while item clicks receive only
        // the controller.
        FavoriteScreen(
            onBack = FavoriteBackAction(navController, onBackClick),
            vm = favoriteVM,
            onItemClick = FavoriteItemAction(navController)
        )
    }
}

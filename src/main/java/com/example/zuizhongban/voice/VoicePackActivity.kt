/*
 * Builds the navigation graph for the voice pack screens: a list, two detail variants and a
 * favorites list, linked by string routes. Each destination builds its own data sources from the
 * current context and passes them to a ViewModel through an anonymous factory. Screens get
 * navigation lambdas rather than the controller. The activity sets up system bar styling before
 * setting its content.
 */
package com.example.zuizhongban.voice

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.example.zuizhongban.util.ThemeSystemBars
import com.gyf.barlibrary.ImmersionBar

/**
 * 语音包导航入口
 */
@Composable
fun VoicePackApp() {
    // One controller is remembered across recompositions, and every route change and back press in
    // the graph goes through it.
    val navController = rememberNavController()

    NavHost(navController = navController, startDestination = "voice_pack_list") {
        composable("voice_pack_list") {
            val context = LocalContext.current
            // Remembered so recomposition does not build a fresh repository. The factory below
            // only captures it when the ViewModel is first created.
            val repository = remember { VoicePackRepository(context) }
            // Inside a composable destination, viewModel() is scoped to that back stack entry. The
            // instance lasts as long as the entry stays on the stack.
            val viewModel: VoicePackViewModel = viewModel(
                factory = object : ViewModelProvider.Factory {
                    // The factory ignores modelClass and always returns this one type, so the cast
                    // holds only because the call asks for exactly that type.
                    @Suppress("UNCHECKED_CAST")
                    override fun <T : ViewModel> create(modelClass: Class<T>): T =
                        VoicePackViewModel(repository) as T
                }
            )
            // A tapped pack name becomes part of the route, for example "a" navigates to
            // "voice_pack_detail/a".
            VoicePackListScreen(
                onNavigateToDetail = { packName ->
                    navController.navigate("voice_pack_detail/${packName}")
                },
                viewModel = viewModel,
                onNavigateBack = { navController.popBackStack() },
                onNavigateToFavorites = { navController.navigate("favorites") }
            )
        }

        // The path argument is read back from the entry, and an absent value becomes an empty
        // string.
        composable("voice_pack_detail/{packName}") { backStackEntry ->
            val packName = backStackEntry.arguments?.getString("packName") ?: ""
            val context = LocalContext.current
            val repository = remember { VoicePackRepository(context) }
            // Taken from getInstance on each composition instead of being remembered like the
            // repository.
            val favoriteManager = FavoriteManager.getInstance(context)
            val viewModel: VoiceDetailViewModel = viewModel(
                factory = object : ViewModelProvider.Factory {
                    @Suppress("UNCHECKED_CAST")
                    override fun <T : ViewModel> create(modelClass: Class<T>): T =
                        VoiceDetailViewModel(repository, favoriteManager) as T
                }
            )
            // The route's pack name is handed over as packId.
            VoiceDetailScreen(
                packId = packName,
                onNavigateBack = { navController.popBackStack() },
                viewModel = viewModel
            )
        }

        // Favorites need only the FavoriteManager, and opening an item goes to the first detail
        // route, not the V2 one.
        composable("favorites") {
            val context = LocalContext.current
            val favoriteManager = FavoriteManager.getInstance(context)
            val viewModel: FavoriteViewModel = viewModel(
                factory = object : ViewModelProvider.Factory {
                    @Suppress("UNCHECKED_CAST")
                    override fun <T : ViewModel> create(modelClass: Class<T>): T =
                        FavoriteViewModel(favoriteManager) as T
                }
            )
            FavoriteScreen(
                onNavigateBack = { navController.popBackStack() },
                viewModel = viewModel,
                onNavigateToDetail = { packName ->
                    navController.navigate("voice_pack_detail/$packName")
                }
            )
        }

        // V2 声音包详情页
        composable("voice_pack_detail_v2/{packName}") { backStackEntry ->
            val packName = backStackEntry.arguments?.getString("packName") ?: ""
            val context = LocalContext.current
            val repository = remember { VoicePackRepository(context) }
            val favoriteManager = FavoriteManager.getInstance(context)
            val viewModel: VoiceDetailViewModel = viewModel(
                factory = object : ViewModelProvider.Factory {
                    @Suppress("UNCHECKED_CAST")
                    override fun <T : ViewModel> create(modelClass: Class<T>): T =
                        VoiceDetailViewModel(repository, favoriteManager) as T
                }
            )
            // Same ViewModel wiring as the first detail route, but it renders the V2 screen.
            VoiceDetailScreenV2(
                packId = packName,
                onNavigateBack = { navController.popBackStack() },
                viewModel = viewModel
            )
        }
    }
}

/** The voice packs on a screen of their own. */
class VoicePackActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // System bar styling is applied before setContent runs.
        ThemeSystemBars.apply(this)
        ImmersionBar.with(this).init()
        setContent(content = VoicePackActivityContent.themedAppSurface)
    }
}

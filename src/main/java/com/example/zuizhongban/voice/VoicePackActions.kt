package com.example.zuizhongban.voice

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

/** Closes the voice-pack overlay (the shown one; show() keeps only one). */
class CloseOverlayAction(private val overlay: VoicePackOverlay) : () -> Unit {
    override fun invoke() {
        if (VoicePackOverlay.isShowing()) VoicePackOverlay.hide()
    }
}

/** Goes back one page, or leaves the host (onBackClick) when this is its first page. */
open class NavBackAction(private val navController: NavHostController, private val onBackClick: () -> Unit) : () -> Unit {
    override fun invoke() {
        if (navController.previousBackStackEntry != null) navController.popBackStack() else onBackClick()
    }
}

class FavoriteBackAction(navController: NavHostController, onBackClick: () -> Unit) : NavBackAction(navController, onBackClick)

class VoiceDetailBackAction(navController: NavHostController, onBackClick: () -> Unit) : NavBackAction(navController, onBackClick)

class VoiceDetailBackActionV2(navController: NavHostController, onBackClick: () -> Unit) : NavBackAction(navController, onBackClick)

/** Opens the detail page of a favourite's pack. */
class FavoriteItemAction(private val navController: NavHostController) : (String) -> Unit {
    override fun invoke(packName: String) {
        navController.navigate("voice_pack_detail/$packName")
    }
}

/** The search button: opens the search with an empty query. */
fun openSearch(onSearchQueryChange: (String) -> Unit) {
    onSearchQueryChange("")
}

/** A sort menu item: applies its order and closes the menu. */
fun applySortOrder(onSortOrderChange: (FavoriteSortOrder) -> Unit, order: FavoriteSortOrder, showSortMenu: MutableState<Boolean>) {
    onSortOrderChange(order)
    showSortMenu.value = false
}

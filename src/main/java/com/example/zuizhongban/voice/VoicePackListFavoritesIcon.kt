/*
 * Draws the filled heart icon labelled for the user's favourites. It takes no input, keeps no
 * state and handles no clicks itself.
 */
package com.example.zuizhongban.voice

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

// 我的喜欢
internal object VoicePackListFavoritesIcon {
    @Composable
    fun invoke() { 
                    // The tertiary tint sets this icon apart from the onSurface back arrow and the
                    // primary refresh icon among the title icons.
                    Icon(
                        imageVector = Icons.Default.Favorite,
                        contentDescription = "我的喜欢",
                        tint = MaterialTheme.colorScheme.tertiary
                    )
    }
}

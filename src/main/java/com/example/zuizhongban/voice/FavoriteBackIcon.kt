/*
 * Draws the filled back-arrow icon with an accessibility label, tinted from the current
 * MaterialTheme so it follows the active color scheme.
 */
package com.example.zuizhongban.voice

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal val FavoriteBackIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.ArrowBack,
        contentDescription = "返回",
        tint = MaterialTheme.colorScheme.onSurface
    )
}

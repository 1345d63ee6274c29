/*
 * Draws a labelled search icon in onSurface so screen readers announce it, unlike the unlabelled,
 * muted search icon.
 */
package com.example.zuizhongban.voice

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal val FavoriteSearchActionIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Search,
        contentDescription = "搜索",
        tint = MaterialTheme.colorScheme.onSurface
    )
}

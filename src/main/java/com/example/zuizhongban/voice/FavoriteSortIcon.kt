/*
 * Draws the filled sort icon with an accessibility label, and reads the onSurface tint from
 * MaterialTheme at composition time.
 */
package com.example.zuizhongban.voice

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal val FavoriteSortIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Sort,
        contentDescription = "排序",
        tint = MaterialTheme.colorScheme.onSurface
    )
}

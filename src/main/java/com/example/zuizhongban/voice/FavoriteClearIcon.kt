/*
 * Draws the clear icon in the muted onSurfaceVariant tint, which is softer than the onSurface tint
 * used by the back, sort and checklist icons.
 */
package com.example.zuizhongban.voice

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal val FavoriteClearIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Clear,
        contentDescription = "清空",
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

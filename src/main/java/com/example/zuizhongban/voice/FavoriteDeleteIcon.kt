/*
 * Draws the delete icon in the theme's error color to mark a destructive action, and gives it an
 * accessibility label.
 */
package com.example.zuizhongban.voice

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal val FavoriteDeleteIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Delete,
        contentDescription = "删除选中",
        tint = MaterialTheme.colorScheme.error
    )
}

/*
 * Draws the filled checklist icon with a screen-reader label. As a stored lambda, it can be passed
 * directly to any () -> Unit composable slot.
 */
package com.example.zuizhongban.voice

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal val FavoriteBatchIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Checklist,
        contentDescription = "批量操作",
        tint = MaterialTheme.colorScheme.onSurface
    )
}

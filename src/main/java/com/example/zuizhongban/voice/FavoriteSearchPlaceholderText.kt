/*
 * Shows fixed placeholder text in muted onSurfaceVariant, so it reads as a hint rather than typed
 * input.
 */
package com.example.zuizhongban.voice

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val FavoriteSearchPlaceholderText: @Composable () -> Unit = {
    Text("搜索收藏的音频...", color = MaterialTheme.colorScheme.onSurfaceVariant)
}

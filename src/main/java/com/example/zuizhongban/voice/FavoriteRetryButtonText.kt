/*
 * Shows a text label in onPrimary. Its RowScope receiver matches the content slot of Material3
 * buttons, so it can be passed there directly.
 */
package com.example.zuizhongban.voice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val FavoriteRetryButtonText: @Composable RowScope.() -> Unit = {
    Text("重试", color = MaterialTheme.colorScheme.onPrimary)
}

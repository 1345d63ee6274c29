/*
 * Shows a small 12sp text label in the primary color. Its RowScope receiver fits the content slot
 * of Material3 buttons.
 */
package com.example.zuizhongban.voice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val FavoriteSelectAllText: @Composable RowScope.() -> Unit = {
    Text("全选", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
}

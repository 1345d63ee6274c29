/*
 * Shows a 12sp text label in muted onSurfaceVariant. Its RowScope receiver lets it fill a button's
 * content slot.
 */
package com.example.zuizhongban.voice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val FavoriteCancelText: @Composable RowScope.() -> Unit = {
    Text("取消", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
}

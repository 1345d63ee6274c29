/*
 * Draws an info icon whose accessibility label names a health check action. It is stateless and
 * reads only the theme colours.
 */
package com.example.zuizhongban.voice

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

// 健康检查
internal object VoicePackListHealthCheckIcon {
    @Composable
    fun invoke() { 
                    // onSurfaceVariant gives this icon a more muted tone than the tertiary and
                    // primary tints used by the other title icons.
                    Icon(
                        imageVector = Icons.Default.Info,
                        contentDescription = "健康检查",
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
    }
}

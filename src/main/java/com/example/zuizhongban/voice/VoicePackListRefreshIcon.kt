/*
 * Draws the refresh icon for the voice pack title, with a contentDescription so screen readers
 * announce the action.
 */
package com.example.zuizhongban.voice

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

// 刷新
internal object VoicePackListRefreshIcon {
    @Composable
    fun invoke() { 
                    // The primary tint makes refresh the most prominent title icon, and the colour
                    // is read from MaterialTheme at each composition.
                    Icon(
                        imageVector = Icons.Default.Refresh,
                        contentDescription = "刷新",
                        tint = MaterialTheme.colorScheme.primary
                    )
    }
}

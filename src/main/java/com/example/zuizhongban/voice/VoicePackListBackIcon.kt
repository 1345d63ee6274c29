/*
 * Draws the back arrow icon for the voice pack title. The contentDescription lets screen readers
 * announce it, and the icon handles no clicks itself.
 */
package com.example.zuizhongban.voice

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

// 返回
internal object VoicePackListBackIcon {
    @Composable
    fun invoke() { 
                    // Icons.Default is the filled icon set, so the filled.ArrowBack import
                    // supplies this vector.
                    Icon(
                        imageVector = Icons.Default.ArrowBack,
                        contentDescription = "返回",
                        tint = MaterialTheme.colorScheme.onSurface
                    )
    }
}

/*
 * Wraps the voice-pack overlay content in a surface that fills the available space. The surface is
 * painted with the theme's background color, so the overlay is drawn on an opaque backdrop.
 */
package com.example.zuizhongban.voice

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class OverlaySurface(private val overlay: VoicePackOverlay) {
    @Composable
    fun Content() {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background
        ) {
            VoicePackContent(overlay).Content()
        }
    }
}

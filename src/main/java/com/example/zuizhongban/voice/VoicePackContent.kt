/*
 * Draws the overlay's own content and passes it a close action bound to that same overlay.
 */
package com.example.zuizhongban.voice

import androidx.compose.runtime.Composable

class VoicePackContent(private val overlay: VoicePackOverlay) {
    @Composable
    fun Content() {
        overlay.VoicePackOverlayContent(
            onClose = CloseOverlayAction(overlay)
        )
    }
}

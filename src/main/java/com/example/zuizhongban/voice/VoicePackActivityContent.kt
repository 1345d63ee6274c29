/*
 * Builds the root screen as nested composable values: themedAppSurface applies VoicePackTheme around
 * appSurface, which fills the screen with a background-colored Surface holding voicePackApp, which draws
 * VoicePackApp.
 */
package com.example.zuizhongban.voice

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object VoicePackActivityContent {
  @field:JvmField
  internal val voicePackApp: @Composable () -> Unit = {
    VoicePackApp()
  }

  /**
   * The background color comes from whichever MaterialTheme encloses this call, which is
   * VoicePackTheme when it is reached through themedAppSurface.
   */
  @field:JvmField
  internal val appSurface: @Composable () -> Unit = {
    Surface(
    modifier = Modifier.fillMaxSize(),
    color = MaterialTheme.colorScheme.background,
    content = voicePackApp
    )
  }

  @field:JvmField
  internal val themedAppSurface: @Composable () -> Unit = {
    VoicePackTheme(appSurface)
  }
}

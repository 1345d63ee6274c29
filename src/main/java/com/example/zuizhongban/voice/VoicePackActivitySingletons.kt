/*
 * Builds the root screen as nested composable values: lambda3 applies VoicePackTheme around
 * lambda2, which fills the screen with a background-colored Surface holding lambda1, which draws
 * VoicePackApp.
 */
package com.example.zuizhongban.voice

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object VoicePackActivitySingletons {
  @field:JvmField
  internal val lambda1: @Composable () -> Unit = {
    VoicePackApp()
  }

  /**
   * The background color comes from whichever MaterialTheme encloses this call, which is
   * VoicePackTheme when it is reached through lambda3.
   */
  @field:JvmField
  internal val lambda2: @Composable () -> Unit = {
    Surface(
    modifier = Modifier.fillMaxSize(),
    color = MaterialTheme.colorScheme.background,
    content = lambda1
    )
  }

  @field:JvmField
  internal val lambda3: @Composable () -> Unit = {
    VoicePackTheme(lambda2)
  }
}

/*
 * Keeps two fixed composable pieces for the voice detail screen as shared values: a 100 dp blank
 * list item and a retry label for a row-scoped slot.
 */
package com.example.zuizhongban.voice

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object VoiceDetailScreenSlots {
  /**
   * Because it runs in LazyItemScope, it is meant to be passed as an item of a lazy list, not
   * placed in an ordinary layout.
   */
  @field:JvmField
  val listEndSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(100.dp))
  }

  /**
   * Shows 重试 (retry) in onPrimary, which contrasts only with a primary-colored container.
   */
  @field:JvmField
  val retryLabel: @Composable RowScope.() -> Unit = {
    Text(
    text = "重试",
    color = MaterialTheme.colorScheme.onPrimary
    )
  }
}

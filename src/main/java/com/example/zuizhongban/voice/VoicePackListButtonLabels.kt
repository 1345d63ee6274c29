/*
 * Supplies reusable text labels for row-scoped slots on the voice pack list screen. Each one is a
 * single Text whose color comes from the current MaterialTheme color scheme. All labels use medium
 * weight. Only overlayLabel and recordLabel fix the size at 14 sp; the others take their size from the
 * surrounding text style.
 */
package com.example.zuizhongban.voice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object VoicePackListButtonLabels {
  /**
   * errorRetryLabel and emptyRetryLabel draw the same 重试 (retry) label as separate values, so editing one leaves
   * the other unchanged.
   */
  @field:JvmField
  val errorRetryLabel: @Composable RowScope.() -> Unit = {
    Text(
    text = "重试",
    color = MaterialTheme.colorScheme.onPrimary,
      fontWeight = FontWeight.Medium
    )
  }

  @field:JvmField
  val emptyRetryLabel: @Composable RowScope.() -> Unit = {
    Text(
    text = "重试",
    color = MaterialTheme.colorScheme.onPrimary,
      fontWeight = FontWeight.Medium
    )
  }

  /**
   * 浮窗 (floating window) in onPrimary, readable on a primary-colored container.
   */
  @field:JvmField
  val overlayLabel: @Composable RowScope.() -> Unit = {
    Text(
    text = "浮窗",
    color = MaterialTheme.colorScheme.onPrimary,
    fontSize = 14.sp,
      fontWeight = FontWeight.Medium
    )
  }

  /**
   * 录音 (record) uses onError, so it reads correctly only over an error-colored background.
   */
  @field:JvmField
  val recordLabel: @Composable RowScope.() -> Unit = {
    Text(
    text = "录音",
    color = MaterialTheme.colorScheme.onError,
    fontSize = 14.sp,
      fontWeight = FontWeight.Medium
    )
  }

  /**
   * 同意 (agree) in primary sits on a surface rather than on a filled primary background.
   */
  @field:JvmField
  val agreeLabel: @Composable RowScope.() -> Unit = {
    Text(
    text = "同意",
    color = MaterialTheme.colorScheme.primary,
      fontWeight = FontWeight.Medium
    )
  }

  /**
   * 取消 (cancel) uses the muted onSurfaceVariant color, which sets it apart from the
   * primary-colored 同意 label.
   */
  @field:JvmField
  val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(
    text = "取消",
    color = MaterialTheme.colorScheme.onSurfaceVariant,
      fontWeight = FontWeight.Medium
    )
  }
}

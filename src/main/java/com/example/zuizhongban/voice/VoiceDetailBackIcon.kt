/*
 * Draws the back-arrow icon tinted with onBackground rather than onSurface, so it contrasts with
 * background-colored areas. The vector is passed positionally.
 */
package com.example.zuizhongban.voice

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal val VoiceDetailBackIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.ArrowBack,
        contentDescription = "返回",
        tint = MaterialTheme.colorScheme.onBackground
    )
}

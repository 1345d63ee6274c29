/*
 * Shows the bold heading of the permission request prompt. The invoke function takes no arguments,
 * keeps no state and reads only the current MaterialTheme.
 */
package com.example.zuizhongban.voice

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// 权限申请
internal object VoicePackPermissionDialogTitle {
    @Composable
    fun invoke() { 
                // Bold 18sp onSurface text sets the heading apart from the smaller 14sp body text
                // of the same prompt.
                Text(
                    "权限申请",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
    }
}

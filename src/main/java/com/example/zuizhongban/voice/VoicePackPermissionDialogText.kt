/*
 * Shows the body text of the permission prompt, which asks the user to tap agree to grant
 * recording and storage permissions. Like the heading, it is stateless.
 */
package com.example.zuizhongban.voice

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

// 您现在使用语音包，需要申请录音、内部存储等权限，请点击同意授予权限。
internal object VoicePackPermissionDialogText {
    @Composable
    fun invoke() { 
                // A 20sp lineHeight gives the 14sp text room when the long sentence wraps onto
                // several lines.
                Text(
                    "您现在使用语音包，需要申请录音、内部存储等权限，请点击同意授予权限。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 14.sp,
                    lineHeight = 20.sp
                )
    }
}

/*
 * Wraps the voice-pack screens in MaterialTheme, with a light colour scheme whose colours come
 * from app resources read at composition time.
 */
package com.example.zuizhongban.voice

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import com.example.zuizhongban.R

/** Material 3 theme of the voice-pack screens, in the app's colours. content comes first: callers pass it positionally. */
@Composable
fun VoicePackTheme(content: @Composable () -> Unit) {
    // lightColorScheme replaces only the roles named here. tertiary and onError, used by the
    // favourites icon and the record label, keep the Material light defaults.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = colorResource(R.color.brand_primary_fill),
            onPrimary = colorResource(R.color.on_brand),
            background = colorResource(R.color.background_app),
            onBackground = colorResource(R.color.text_primary),
            surface = colorResource(R.color.surface_primary),
            onSurface = colorResource(R.color.text_primary),
            onSurfaceVariant = colorResource(R.color.text_secondary),
            error = colorResource(R.color.voice_error),
        ),
        content = content
    )
}

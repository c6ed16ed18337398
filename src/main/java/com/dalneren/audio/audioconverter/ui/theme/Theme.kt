/*
 * Wraps content in MaterialTheme with one light color scheme and the package's Typography, and
 * sets the window's status bar to match.
 */
package com.dalneren.audio.audioconverter.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

private val LightColorScheme = lightColorScheme(
    primary = Primary,
    secondary = Secondary,
    tertiary = Tertiary,
    background = Background,
    surface = Surface
)

@Composable
fun AudioConverterTheme(
    content: @Composable () -> Unit
) {
    // There is no dark scheme, so system dark mode changes nothing here.
    val colorScheme = LightColorScheme

    val view = LocalView.current
    // Skipped in previews, since the cast below requires the view's context to be an Activity.
    if (!view.isInEditMode) {
        SideEffect {
            val window = (view.context as Activity).window
            window.statusBarColor = colorScheme.background.toArgb()
            // Requests dark status bar icons for the light background.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = true
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}

/*
 * Fixed, fully opaque colors in 0xAARRGGBB form. Primary, Secondary, Tertiary, Background and
 * Surface make up the theme's light color scheme.
 */
package com.dalneren.audio.audioconverter.ui.theme

import androidx.compose.ui.graphics.Color

val Primary = Color(0xFFFF0D47)
val Secondary = Color(0xFFEB9007)
val Tertiary = Color(0xFF25363E)
val Background = Color(0xFFFFFFFF)
val Surface = Color(0xFFFAFAFA)
val WhatsApp = Color(0xFF25D366)
val Telegram = Color(0xFF229ED9)
val Others = Color(0xFFF70056)
val Ringtone = Color(0xFFFAB300)
val AdAttribution = Color(0xFFFCBD00)
val AdDarkBackground = Color(0xFFFFFFFF)
val AdButton = Color(0xFF4285F4)
val AdLightBackground = Color(0xFFE7E7E7)

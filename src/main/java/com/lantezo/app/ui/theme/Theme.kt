package com.lantezo.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import com.lantezo.app.ui.glass.GlassQuality
import com.lantezo.app.ui.glass.LocalGlassBlobs
import com.lantezo.app.ui.glass.LocalGlassQuality
import com.lantezo.app.ui.glass.LocalMotionEnabled

/**
 * Whether the current theme is dark, for glass panel components.
 */
val LocalGlassIsDark: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

@Composable
fun LanteZoTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    glassQuality: GlassQuality = GlassQuality.HIGH,
    motionEnabled: Boolean = true,
    content: @Composable () -> Unit
) {
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme

    // Backdrop blobs for the current brightness.
    val blobs = GlassTokens.blobs(darkTheme)

    // darkTheme, not the system setting, drives LocalGlassIsDark, so the text helpers always match
    // the chosen color scheme. These are static locals, so changing a value recomposes all of
    // content.
    CompositionLocalProvider(
        LocalGlassIsDark provides darkTheme,
        LocalGlassBlobs provides blobs,
        LocalGlassQuality provides glassQuality,
        LocalMotionEnabled provides motionEnabled
    ) {
        MaterialTheme(
            colorScheme = colorScheme,
            shapes = LiquidShapes,
            typography = Typography(),
            content = content
        )
    }
}

/** Theme-aware text color helpers. */
@Composable
fun textPrimaryColor(): Color = if (LocalGlassIsDark.current) TextPrimaryDark else TextPrimaryLight

/**
 * Outside LanteZoTheme, LocalGlassIsDark defaults to false, so these helpers return the light
 * colors.
 */
@Composable
fun textSecondaryColor(): Color = if (LocalGlassIsDark.current) TextSecondaryDark else TextSecondaryLight

@Composable
fun textPlaceholderColor(): Color = if (LocalGlassIsDark.current) TextPlaceholderDark else TextPlaceholderLight

/** Text on sent bubbles is always white. */
@Composable
fun bubbleSentTextColor(): Color = Color.White

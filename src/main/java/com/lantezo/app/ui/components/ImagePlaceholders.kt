package com.lantezo.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.graphics.painter.Painter

import com.lantezo.app.ui.theme.LocalGlassIsDark

/**
 * Painter shown under an image while it is still loading: a flat translucent swatch tinted for
 * the active theme.
 */
@Composable
fun mediaPlaceholderPainter(): Painter {
    val isDark = LocalGlassIsDark.current
    // Low-contrast translucent slab, light on dark themes and dark on light themes.
    val color = if (isDark) Color(0x1FFFFFFF) else Color(0x12000000)
    // Keyed on the colour, so a theme switch builds a new painter and recompositions in the same
    // theme reuse the old one.
    return remember(color) { ColorPainter(color) }
}

/**
 * Painter shown when an image failed to load: a flat translucent swatch, a little more opaque
 * than [mediaPlaceholderPainter], tinted for the active theme.
 */
@Composable
fun mediaErrorPainter(): Painter {
    val isDark = LocalGlassIsDark.current
    // Alpha 0x33 (about 20%) and 0x22, against 0x1F and 0x12 for loading, so a failed image reads
    // slightly stronger.
    val color = if (isDark) Color(0x33FFFFFF) else Color(0x22000000)
    return remember(color) { ColorPainter(color) }
}

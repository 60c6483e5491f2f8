package com.lantezo.app.ui.glass

import androidx.compose.ui.graphics.Color

/**
 * Colors for a dialog surface and the content on it.
 */
internal data class DialogColors(
    val surface: Color,
    val onSurface: Color,
    val onSurfaceVariant: Color,
)

package com.lantezo.app.ui.glass

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/** All visual parameters for one glass card. */
data class GlassSpec(
    val cornerRadius: Dp,
    /** Blur radius of the backdrop blur. */
    val blurRadius: Dp,
    /** Opacity of the glass fill over the backdrop (0..1). */
    val fillAlpha: Float,
    /** Backdrop blur saturation boost. */
    val saturation: Float,
    val elevation: Dp,
    /** Edge gradient for the translucent rim. */
    val borderColors: List<Color>,
    val borderWidth: Dp,
    val topHighlightAlpha: Float,
    val specularAlpha: Float,
    val innerShadowAlpha: Float,
    /** Tint of the diffuse fill across the glass body. */
    val fillColor: Color = Color.White,
    val noiseAlpha: Float,
)

package com.lantezo.app.ui.glass

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Density
import com.lantezo.app.ui.theme.Dimens

/*
 * Edge decor of a glass surface: a gradient border, a top highlight,
 * specular streaks along the side edges and an inner shadow at the bottom.
 *
 *     |----- highlightArc -----|   <- main highlight (top)
 *   _____________________________
 *  |  |                         |
 *  | S|                       |S|  <- specular along the side edges
 *  |__|_________________________|
 *           innerShadow (base)
 *
 * When pressed, the alpha of the border, the highlight and the specular
 * gets a boost. Canvas-only.
 */

// Proportions of the arched highlight and of the specular, kept together here.
private const val HIGHLIGHT_ARC_WIDTH_FRACTION = 0.6f
private const val HIGHLIGHT_PEAK = 0.5f
private const val SPECULAR_TOP_FRACTION = 0.06f
private const val SPECULAR_HEIGHT_FRACTION = 0.4f
// Alpha boost applied to the border, the highlight and the specular while
// the glass is pressed.
private const val PRESS_BOOST = 0.12f

/**
 * Draws the diagonal gradient border, the top highlight, the specular
 * near the side edges and the inner shadow at the bottom. The visual
 * strength follows [GlassSpec]; the corner radius comes from `shape`.
 */
fun Modifier.glassEdgeDecor(
    spec: GlassSpec,
    shape: Shape,
    pressed: Boolean,
): Modifier = this.drawWithCache {
    // The corner radius is resolved once per cache pass and reused on every draw. The cache is
    // rebuilt only when the size changes or a state it reads changes.
    val cornerPx = resolveCornerPx(shape, size, this)
    onDrawBehind {
        drawGlassEdgeDecor(
            spec = spec,
            cornerRadiusPx = cornerPx,
            pressed = pressed,
            density = this,
        )
    }
}

fun DrawScope.drawGlassEdgeDecor(
    spec: GlassSpec,
    cornerRadiusPx: Float,
    pressed: Boolean,
    density: Density,
) {
    val corner = CornerRadius(cornerRadiusPx, cornerRadiusPx)
    // The boost is added to each alpha and then clamped. For example, specularAlpha 0.95 + 0.12 =
    // 1.07, which is clamped to 1.0.
    val intensityBoost = if (pressed) PRESS_BOOST else 0f
    // A width of zero skips the border. The highlight and specular are still shifted inward by
    // half this width.
    val borderStroke = with(density) { spec.borderWidth.toPx() }

    // --- 1. diagonal gradient border ----------------------------------
    if (borderStroke > 0f && spec.borderColors.isNotEmpty()) {
        // Every stop gets the same boost, so the diagonal gradient keeps its shape when pressed.
        val stops = spec.borderColors.map { c ->
            c.copy(alpha = (c.alpha + intensityBoost).coerceIn(0f, 1f))
        }
        val borderBrush =
            if (stops.size >= 2) {
                Brush.linearGradient(
                    colors = stops,
                    start = Offset.Zero,
                    end = Offset(size.width, size.height),
                )
            } else {
                // A linear gradient needs at least two colors, so the single boosted color is
                // repeated to give a flat brush.
                Brush.linearGradient(colors = listOf(stops[0], stops[0]))
            }
        // The stroke is centered on the bounds, so half of its width falls outside the rectangle.
        drawRoundRect(
            brush = borderBrush,
            cornerRadius = corner,
            style = Stroke(width = borderStroke),
        )
    }

    // --- 2. top highlight ---------------------------------------------
    // A rounded bar centred at the top, just below the border.
    // Central peak ~0.5 → fades out (FADE) towards the ends.
    run {
        val arcH = with(density) { Dimens.highlightArcHeight.toPx() }
        // On a 300px width, the bar is 180px wide and starts at x = 60.
        val arcW = size.width * HIGHLIGHT_ARC_WIDTH_FRACTION
        val arcX = (size.width - arcW) / 2f
        // Half the stroke is added so the bar starts at the inner edge of the border.
        val arcY = with(density) { Dimens.highlightArcInset.toPx() } + borderStroke / 2f
        if (arcW > 0f && arcH > 0f) {
            // The bar is transparent at both ends with a peak in the middle. The peak is 0.5, or
            // 0.62 when pressed.
            val barBrush = Brush.horizontalGradient(
                colors = listOf(
                    Color.White.copy(alpha = 0f),
                    Color.White.copy(alpha = (HIGHLIGHT_PEAK + intensityBoost).coerceIn(0f, 1f)),
                    Color.White.copy(alpha = 0f),
                ),
                startX = arcX,
                endX = arcX + arcW,
            )
            // A corner radius of arcH / 2 makes both ends fully round.
            drawRoundRect(
                brush = barBrush,
                topLeft = Offset(arcX, arcY),
                size = Size(arcW, arcH),
                cornerRadius = CornerRadius(arcH / 2f, arcH / 2f),
            )
        }
    }

    // --- 3. white specular along the side edges -----------------------
    // A light reflection inside each side edge (Dimens-only), in a vertical
    // gradient: strong near the top, fading out before the bottom. Alpha comes
    // from GlassSpec.
    run {
        val specWidth = with(density) { Dimens.specularWidth.toPx() }
        // On a 200px height, the streak starts at y = 12, is 80px tall and fades out by y = 92.
        val specHeight = size.height * SPECULAR_HEIGHT_FRACTION
        val specTop = size.height * SPECULAR_TOP_FRACTION
        if (specWidth > 0f && specHeight > 0f) {
            val alpha = (spec.specularAlpha + intensityBoost).coerceIn(0f, 1f)
            // One brush serves both sides because a vertical gradient depends only on y.
            val accentFade = Brush.verticalGradient(
                colors = listOf(Color.White.copy(alpha = alpha), Color.White.copy(alpha = 0f)),
                startY = specTop,
                endY = specTop + specHeight,
            )
            drawRoundRect(
                brush = accentFade,
                topLeft = Offset(borderStroke * 0.5f, specTop),
                size = Size(specWidth, specHeight),
                cornerRadius = CornerRadius(specWidth / 2f, specWidth / 2f),
            )
            // This mirrors the left streak, sitting inside the right edge by half the stroke.
            drawRoundRect(
                brush = accentFade,
                topLeft = Offset(size.width - specWidth - borderStroke * 0.5f, specTop),
                size = Size(specWidth, specHeight),
                cornerRadius = CornerRadius(specWidth / 2f, specWidth / 2f),
            )
        }
    }

    // --- 4. inner shadow (bottom) -------------------------------------
    val shadowHeight = with(density) { Dimens.innerShadowHeight.toPx() }
    // Nothing is drawn when the alpha is zero or below. The band runs from transparent to black at
    // the bottom edge.
    if (shadowHeight > 0f && spec.innerShadowAlpha > 0f) {
        val shadow = Brush.verticalGradient(
            colors = listOf(
                Color.Transparent,
                Color.Black.copy(alpha = spec.innerShadowAlpha.coerceIn(0f, 1f)),
            ),
            startY = size.height - shadowHeight,
            endY = size.height,
        )
        drawRoundRect(
            brush = shadow,
            topLeft = Offset(0f, size.height - shadowHeight),
            size = Size(size.width, shadowHeight),
            cornerRadius = CornerRadius(
                // rounds the corners of the shadow rectangle
                cornerRadiusPx * 0.4f,
                cornerRadiusPx * 0.4f,
            ),
        )
    }
}

/**
 * Only the top-start corner is read, so all four corners are assumed equal.
 */
private fun resolveCornerPx(shape: Shape, size: Size, density: Density): Float = when (shape) {
    is RoundedCornerShape -> shape.topStart.toPx(size, density)
    else -> fallbackCornerPx(size)
}

/**
 * For example, a 100×40 size gives a radius of 20.
 */
private fun fallbackCornerPx(size: Size): Float {
    // conservative fallback: half the shorter side (a fully capsule-shaped glass)
    return minOf(size.width, size.height) / 2f
}

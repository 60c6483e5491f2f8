/*
 * Draws a row of dots whose opacity rises and falls in a staggered wave, as a typing cue. One
 * infinite transition drives a shared phase from 0 to 1. Each dot shifts that phase, maps it
 * through a triangle wave to an alpha above a floor, and is drawn centred on a canvas.
 */
package com.lantezo.app.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.lantezo.app.ui.theme.Dimens
import com.lantezo.app.ui.theme.Motion
import com.lantezo.app.ui.theme.textSecondaryColor

@Composable
fun TypingIndicator(
    modifier: Modifier = Modifier,
    color: Color = textSecondaryColor(),
    dotSize: Dp = DOT_SIZE,
) {
    val transition = rememberInfiniteTransition(label = "typing")
    // Restart jumps the phase from 1 back to 0. Because breathe(0) and breathe(1) are both 0, the
    // wrap causes no visible jump.
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(12000, easing = Motion.EasingSine),
            repeatMode = RepeatMode.Restart,
        ),
        label = "typingPhase",
    )

    Box(
        modifier = modifier
            .height(CONTAINER_HEIGHT)
            .width(containerWidth(DOT_COUNT, dotSize))
            .padding(horizontal = Dimens.spaceXXS),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(
            modifier = Modifier
                .height(CONTAINER_HEIGHT)
                .width(containerWidth(DOT_COUNT, dotSize)),
        ) {
            val radius = dotSize.toPx() / 2f
            val gap = GAP.toPx()
            // With the defaults this is 3 × 7dp + 2 × 5dp = 31dp, in pixels.
            val totalW = DOT_COUNT * dotSize.toPx() + (DOT_COUNT - 1) * gap
            // Centres the row inside the canvas, then adds the radius so startX is the first dot's
            // centre rather than its left edge.
            val startX = (size.width - totalW) / 2f + radius
            val cy = size.height / 2f

            for (index in 0 until DOT_COUNT) {
                // Stagger each dot's phase by a fraction of the cycle
                val dotPhase = (phase + index * PHASE_STEP) % 1f
                // Maps the triangle wave's 0..1 onto DOT_MIN_ALPHA..1. A dotPhase of 0.34 gives
                // 0.3 + 0.68 × 0.7 ≈ 0.78.
                val alpha = DOT_MIN_ALPHA + breathe(dotPhase) * (1f - DOT_MIN_ALPHA)
                val cx = startX + index * (dotSize.toPx() + gap)
                drawCircle(
                    color = color.copy(alpha = alpha),
                    radius = radius,
                    center = Offset(cx, cy),
                )
            }
        }
    }
}

// Triangle wave: rises to 1 then falls back to 0 within one cycle
private fun breathe(t: Float): Float {
    val x = t * 2f
    // For example, t = 0.25 gives 0.5, and t = 0.75 gives 2 − 1.5 = 0.5.
    return if (x <= 1f) x else 2f - x
}

/**
 * With the defaults this is 31dp of dots and gaps plus two spaceXS margins.
 */
private fun containerWidth(count: Int, dotSize: Dp): Dp =
    dotSize * count + GAP * (count - 1) + Dimens.spaceXS * 2

private const val DOT_COUNT = 3
private val DOT_SIZE: Dp = 7.dp
private val GAP: Dp = 5.dp
private val CONTAINER_HEIGHT: Dp = 20.dp
// Phase offset between neighbouring dots, as a fraction of the cycle
private const val PHASE_STEP = 0.22f
// Minimum dot alpha, so the dots never fully disappear
private const val DOT_MIN_ALPHA = 0.3f

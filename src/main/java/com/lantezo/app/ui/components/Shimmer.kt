/*
 * Draws animated skeleton placeholders for loading states. rememberShimmerBrush picks light or
 * dark skeleton colors and turns an endless 0-to-1 progress value into a gradient window that
 * slides across the drawn width. ShimmerBox paints that brush as a shaped background, and
 * ShimmerCrossfade switches between a skeleton and real content when a loading flag changes.
 */
package com.lantezo.app.ui.components

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.LinearGradientShader
import androidx.compose.ui.graphics.Shader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

import com.lantezo.app.ui.theme.Motion
import com.lantezo.app.ui.theme.LocalGlassIsDark
import com.lantezo.app.ui.theme.skeletonBaseDark
import com.lantezo.app.ui.theme.skeletonBaseLight
import com.lantezo.app.ui.theme.skeletonShimmerDark
import com.lantezo.app.ui.theme.skeletonShimmerLight

/** Animated shimmer brush for skeleton placeholders, using the current theme's skeleton colors. */
@Composable
fun rememberShimmerBrush(): Brush {
    val isDark = LocalGlassIsDark.current
    val baseColor = if (isDark) skeletonBaseDark else skeletonBaseLight
    val shimmerColor = if (isDark) skeletonShimmerDark else skeletonShimmerLight

    val transition = rememberInfiniteTransition(label = "shimmer")
    // progress climbs from 0 to 1 over one shimmer duration, then jumps back to 0 because of
    // Restart rather than reversing.
    val progress by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = Motion.A10_SHIMMER_MS, easing = Motion.easingStandard),
            repeatMode = RepeatMode.Restart,
        ),
        label = "shimmerProgress",
    )

    // Sweep the highlight window from fully before the start to fully past the end.
    val start = progress * (1f + 2 * SHIMMER_WINDOW) - SHIMMER_WINDOW
    // With SHIMMER_WINDOW at 0.6, progress 0 gives start -0.6 and end 0, progress 0.5 gives 0.5
    // and 1.1, and progress 1 gives 1.6 and 2.2.
    val end = SHIMMER_WINDOW + start

    // start and end are fractions of the width, so the shader is built once the size is known.
    return object : ShaderBrush() {
        /**
         * Outside from and to, the default clamp tiling extends the base color, so the highlight
         * shows only inside the window.
         */
        override fun createShader(size: Size): Shader = LinearGradientShader(
            from = Offset(start * size.width, 0f),
            to = Offset(end * size.width, 0f),
            colors = listOf(baseColor, shimmerColor, baseColor),
        )
    }
}

@Composable
fun ShimmerBox(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(SHIMMER_CORNER),
) {
    // Each box calls the brush function itself, so each gets its own infinite transition.
    val brush = rememberShimmerBrush()
    Box(
        modifier = modifier.background(brush, shape),
    )
}

@Composable
fun ShimmerCrossfade(
    loading: Boolean,
    skeleton: @Composable () -> Unit,
    content: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The flag is the crossfade target, so toggling it fades one lambda out while the other fades
    // in.
    Crossfade(
        targetState = loading,
        modifier = modifier,
        animationSpec = tween(Motion.A10_CROSSFADE_MS),
        label = "shimmerCrossfade",
    ) { isLoading ->
        if (isLoading) {
            skeleton()
        } else {
            content()
        }
    }
}

/**
 * Width of the highlight window as a fraction of the drawn width.
 */
private const val SHIMMER_WINDOW = 0.6f
private val SHIMMER_CORNER = 8.dp

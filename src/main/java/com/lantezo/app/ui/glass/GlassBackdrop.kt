package com.lantezo.app.ui.glass

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import com.lantezo.app.ui.theme.GlassTokens
import com.lantezo.app.ui.theme.LocalGlassIsDark
import com.lantezo.app.ui.theme.Motion
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * One animation period (ms) of the ambient blob drift in [BlobCanvas].
 */
private const val AMBIENT_PERIOD_MS = Motion.DURATION_AMBIENT

/**
 * The blob specs the [GlassBackdrop] canvas draws. Defaults to
 * [GlassTokens.blobsLight]; a subtree may provide its own list.
 */
val LocalGlassBlobs: ProvidableCompositionLocal<List<BlobSpec>> = staticCompositionLocalOf { GlassTokens.blobsLight }

/**
 * Draws the ambient linear gradient plus the drifting blobs behind [content].
 *
 * Motion accessibility: when [LocalMotionEnabled] is off the drift is frozen
 * at t = 0.
 */
@Composable
fun GlassBackdrop(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Drawn before content so it stays behind it; matchParentSize keeps the canvas from
        // affecting the Box's measured size.
        BlobCanvas(Modifier.matchParentSize())
        content()
    }
}

@Composable
private fun BlobCanvas(modifier: Modifier) {
    val blobs = LocalGlassBlobs.current
    val motionEnabled = LocalMotionEnabled.current
    val density = LocalDensity.current
    val isDark = LocalGlassIsDark.current
    // A 0→1 sweep over one period, eased and reversed forever.
    // When motion is disabled the drift freezes at t = 0.
    val t: Float = if (motionEnabled) {
        // Created only while motion is on, so turning motion back on restarts the phase at 0.
        val transition = rememberInfiniteTransition(label = "blobs")
        val phase by transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = AMBIENT_PERIOD_MS, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse
            ),
            label = "blobPhase"
        )
        phase
    } else {
        // Motion off: freeze at t = 0.
        0f
    }

    Canvas(modifier) {
        // .bg-grad base
        drawRect(
            brush = Brush.linearGradient(
                colors = GlassTokens.bgGradient(isDark),
                start = Offset.Zero,
                end = Offset(size.width, size.height)
            )
        )
        blobs.forEach { blob ->
            val angle = (blob.phase + t) * 2f * PI.toFloat()
            // Pulses around the base radius in pixels; radiusDp 100 at density 2 with scalePct 0.1
            // swings between 180 and 220 px.
            val rPx = blob.radiusDp * density.density * (1f + blob.scalePct * sin(angle))
            val cx = size.width * (blob.cx + blob.driftXPct * sin(angle))
            // The 0.8 factor keeps vertical drift out of step with horizontal, so the blob does
            // not trace a plain circle.
            val cy = size.height * (blob.cy + blob.driftYPct * cos(angle * 0.8f))
            drawCircle(
                brush = Brush.radialGradient(
                    0f to blob.color.copy(alpha = blob.alpha),
                    0.55f to blob.color.copy(alpha = blob.alpha * 0.45f),
                    1f to Color.Transparent,
                    center = Offset(cx, cy),
                    radius = rPx
                ),
                radius = rPx,
                center = Offset(cx, cy)
            )
        }
        // Low-contrast detail dots at fixed positions (GlassTokens.detailDots).
        drawDetailDots(GlassTokens.detailDots(isDark), 0f, 0f, size.width, size.height, density.density)
    }
}

private fun DrawScope.drawDetailDots(
    dots: List<BlobSpec>,
    offsetX: Float,
    offsetY: Float,
    viewportW: Float,
    viewportH: Float,
    densityScale: Float,
) {
    // Dots ignore t, so they never drift.
    for (dot in dots) {
        val rPx = dot.radiusDp * densityScale
        // Offsets are in pixels; zero here pins each dot to a fixed fraction of the canvas.
        val cx = dot.cx * viewportW - offsetX
        val cy = dot.cy * viewportH - offsetY
        drawCircle(
            brush = Brush.radialGradient(
                0f to dot.color.copy(alpha = dot.alpha),
                0.5f to dot.color.copy(alpha = dot.alpha * 0.5f),
                1f to Color.Transparent,
                center = Offset(cx, cy),
                radius = rPx
            ),
            radius = rPx,
            center = Offset(cx, cy)
        )
    }
}

/**
 * Map a normalized offset from the backdrop's top-start anchor into the
 * backdrop's top-start pixel space for a given measured [size].
 */
fun screenRelativeToPx(relative: Offset, size: IntSize): Offset =
    Offset(relative.x * size.width, relative.y * size.height)

/**
 * Inverse of [screenRelativeToPx]. Coerces to [0, 1] on each axis so a point
 * outside the backdrop bounds still returns a sane normalized anchor.
 */
fun pxToScreenRelative(px: Offset, size: IntSize): Offset {
    // A zero-sized backdrop would divide by zero and give NaN or Infinity, which coerceIn does not
    // repair, so the center (0.5, 0.5) is returned instead.
    if (size.width == 0 || size.height == 0) return Offset(0.5f, 0.5f)
    // Example: px (540, -20) on a 1080x1920 backdrop gives (0.5, 0); points above or left clamp to
    // 0, points beyond clamp to 1.
    return Offset(
        (px.x / size.width).coerceIn(0f, 1f),
        (px.y / size.height).coerceIn(0f, 1f),
    )
}

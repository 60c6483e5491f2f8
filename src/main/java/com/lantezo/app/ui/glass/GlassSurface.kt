/*
 * Renders the layers behind a glass card. glassBlurLayer turns a graphics layer into a clipped,
 * slightly enlarged backdrop that blurs and optionally re-saturates whatever is drawn into it.
 * drawBlobField draws the shared background gradient and blobs in viewport coordinates and shifts
 * them by the card's root offset, so each card shows its own slice of one continuous field. For
 * the path without blur, fakeBackdropColors mixes the blob colours near the card centre into three
 * gradient stops, and drawFakeGlassBackdrop paints those stops with a spotlight and grain.
 */
package com.lantezo.app.ui.glass

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Shader
import android.os.Build
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import com.lantezo.app.ui.theme.GlassTokens
import kotlin.math.hypot
import kotlin.math.pow

/**
 * android.graphics.RenderEffect exists only from API 31 (S), so older devices fall back to an
 * unmodified layer.
 */
private const val BLUR_MIN_SDK = Build.VERSION_CODES.S
/** Compensates the inward blur edge shrink so content stays edge-to-edge. */
private const val BLUR_OVERSCAN = 1.03f

/** True backdrop blur + frost + vibrancy, applied to the backdrop-grabbing layer. */
fun Modifier.glassBlurLayer(
    radiusPx: Float,
    saturation: Float,
    shape: Shape,
    enabled: Boolean = true,
): Modifier = if (!enabled || radiusPx <= 0f || Build.VERSION.SDK_INT < BLUR_MIN_SDK) {
    // Returns the receiver unchanged when the layer is disabled, the radius is zero or negative,
    // or the SDK is too old, so no extra layer is created.
    this
} else {
    graphicsLayer {
        // The blur effect is the input of the colour filter, so blurring happens before
        // saturation. A saturation of exactly 1 would be an identity matrix, so that case builds
        // the blur alone.
        renderEffect = if (saturation != 1f) {
            val cm = ColorMatrix().apply { setSaturation(saturation) }
            android.graphics.RenderEffect.createColorFilterEffect(
                ColorMatrixColorFilter(cm),
                android.graphics.RenderEffect.createBlurEffect(
                    radiusPx, radiusPx, Shader.TileMode.CLAMP,
                ),
            ).asComposeRenderEffect()
        } else {
            android.graphics.RenderEffect.createBlurEffect(
                radiusPx, radiusPx, Shader.TileMode.CLAMP,
            ).asComposeRenderEffect()
        }
        // Overscan so blur-darkened edges sit off-screen.
        scaleX = BLUR_OVERSCAN
        // Scaling is about the layer centre by default, so a 400 px wide layer becomes 412 px and
        // extends 6 px past each side.
        scaleY = BLUR_OVERSCAN
        this.shape = shape
        // Clipping to the shape keeps the enlarged, blurred content inside the card outline, and
        // offscreen compositing renders the effect into its own buffer.
        clip = true
        compositingStrategy = CompositingStrategy.Offscreen
    }
}

/**
 * Draws the background gradient and blob field in viewport coordinates,
 * shifted by the card's root offset so the card shows its slice of it.
 */
fun DrawScope.drawBlobField(
    blobs: List<BlobSpec>,
    detailDots: List<BlobSpec>,
    cardOffsetRoot: Offset,
    isDark: Boolean,
    viewportSize: Size,
    densityScale: Float,
) {
    // Offsetting the gradient's start and end by the negated card position makes it span the whole
    // viewport. The rect itself only covers the card's own draw size.
    drawRect(
        brush = Brush.linearGradient(
            GlassTokens.bgGradient(isDark),
            start = Offset(-cardOffsetRoot.x, -cardOffsetRoot.y),
            end = Offset(viewportSize.width - cardOffsetRoot.x, viewportSize.height - cardOffsetRoot.y),
        ),
        topLeft = Offset.Zero,
        size = Size(size.width, size.height),
    )
    blobs.forEach { blob ->
        val rPx = blob.radiusDp * densityScale
        // Blob centres are viewport fractions, and subtracting the root offset makes them
        // card-local: cx 0.5 on a 1000 px viewport with cardOffsetRoot.x 200 lands at 300.
        val cx = blob.cx * viewportSize.width - cardOffsetRoot.x
        val cy = blob.cy * viewportSize.height - cardOffsetRoot.y
        // Alpha fades from full at the centre to 45% at 55% of the radius, and reaches transparent
        // at the edge.
        drawCircle(
            brush = Brush.radialGradient(
                0f to blob.color.copy(alpha = blob.alpha),
                0.55f to blob.color.copy(alpha = blob.alpha * 0.45f),
                1f to Color.Transparent,
                center = Offset(cx, cy),
                radius = rPx,
            ),
            radius = rPx,
            center = Offset(cx, cy),
        )
    }
    // Detail dots use the same card-local mapping, with a 50% stop at half the radius.
    detailDots.forEach { dot ->
        val rPx = dot.radiusDp * densityScale
        val cx = dot.cx * viewportSize.width - cardOffsetRoot.x
        val cy = dot.cy * viewportSize.height - cardOffsetRoot.y
        drawCircle(
            brush = Brush.radialGradient(
                0f to dot.color.copy(alpha = dot.alpha),
                0.5f to dot.color.copy(alpha = dot.alpha * 0.5f),
                1f to Color.Transparent,
                center = Offset(cx, cy),
                radius = rPx,
            ),
            radius = rPx,
            center = Offset(cx, cy),
        )
    }
}

/** Blob-palette background colours at the card's center. */
fun fakeBackdropColors(
    blobs: List<BlobSpec>,
    cardCenter: Offset,
    baseTop: Color,
    baseBottom: Color,
    isDark: Boolean,
): List<Color> {
    // These accumulate an alpha-and-distance-weighted average of the blob colours.
    var r = 0f
    var g = 0f
    var b = 0f
    var w = 0f
    blobs.forEach { blob ->
        val d = hypot(blob.cx - cardCenter.x, blob.cy - cardCenter.y)
            .coerceAtMost(1f)
        // cardCenter is compared directly with the blob fractions, and a distance of 1 or more
        // gives zero weight. For alpha 0.5 and d 0.36, the weight is 0.5 × 0.64^1.5 = 0.256.
        val weight = blob.alpha * (1f - d).coerceIn(0f, 1f).pow(1.5f)
        r += blob.color.red * weight
        g += blob.color.green * weight
        b += blob.color.blue * weight
        w += weight
    }
    // With no blobs, or only zero-weight ones, the mix falls back to baseTop.
    val mixed = if (w > 0f) Color(r / w, g / w, b / w) else baseTop
    // The top stop moves 45% toward the mix and the bottom stop 30%, so the tint is stronger near
    // the top.
    val top = lerp(baseTop, mixed, 0.45f)
    val bottom = lerp(baseBottom, mixed, 0.30f)

    // The middle stop is halfway between top and bottom. Dark mode keeps every stop faint (0.13 to
    // 0.16), while light mode stays mostly opaque (0.72 to 0.80).
    return listOf(
        top.copy(alpha = if (isDark) 0.16f else 0.80f),
        lerp(top, bottom, 0.5f).copy(alpha = if (isDark) 0.13f else 0.72f),
        bottom.copy(alpha = if (isDark) 0.15f else 0.78f),
    )
}

/**
 * The simulated backdrop: a vertical gradient of [colors], a faint spotlight
 * and grain, all within the rounded corners.
 */
fun DrawScope.drawFakeGlassBackdrop(
    colors: List<Color>,
    noise: ImageBitmap,
    noiseAlpha: Float,
    cornerRadiusPx: Float,
) {
    val corner = CornerRadius(cornerRadiusPx, cornerRadiusPx)
    // The spotlight is brighter (0.18) when grain alpha is at most 0.03 and drops to 0.06
    // otherwise.
    drawRoundRect(
        brush = Brush.verticalGradient(colors),
        cornerRadius = corner,
    )
    // A faint static spotlight so the no-blur path isn't a perfectly flat slab.
    drawRoundRect(
        brush = Brush.radialGradient(
            colors = listOf(
                Color.White.copy(alpha = if (noiseAlpha > 0.03f) 0.06f else 0.18f),
                Color.Transparent,
            ),
            center = Offset(size.width * 0.25f, size.height * 0.15f),
            radius = size.maxDimension * 0.85f,
        ),
        cornerRadius = corner,
    )

    // Grain is drawn last so it sits over both gradients, using the same corner radius.
    drawNoise(noise, noiseAlpha, cornerRadiusPx)
}

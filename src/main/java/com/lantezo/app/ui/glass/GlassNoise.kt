package com.lantezo.app.ui.glass

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ImageShader
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import kotlin.random.Random

/*
 * Procedural glass grain/noise. A tiny (128×128) texture of monochrome
 * dots generated from a fixed seed, repeated by the `shader` of the
 * [ShaderBrush]: cheap, deterministic across recompositions and with no
 * external asset (Canvas-only).
 */

// Fixed seed: the texture is identical on every build/recomposition.
private const val NOISE_SEED = 0x4C514348
/**
 * That is 128 × 128 = 16384 pixels, or 64 KiB in ARGB_8888.
 */
private const val NOISE_SIZE = 128

/**
 * Grain bitmap in opaque shades of grey, filled with [Bitmap.setPixels].
 * `remember{}` avoids rebuilding it.
 */
@Composable
fun rememberGlassNoise(): ImageBitmap =
    remember { generateNoiseBitmap() }

private fun generateNoiseBitmap(): ImageBitmap {
    // The same seed yields the same sequence, so the tile never changes between generations.
    val rng = Random(NOISE_SEED)
    val pixels = IntArray(NOISE_SIZE * NOISE_SIZE)
    for (i in pixels.indices) {
        // luminance grain over the whole 0..255 range, full alpha
        // (the final strength comes from drawNoise's `alpha`, from GlassSpec).
        val v = rng.nextInt(0, 256)
        // This packs an opaque gray with R = G = B = v. For example, v = 0x80 gives 0xFF808080.
        pixels[i] = (0xFF shl 24) or (v shl 16) or (v shl 8) or v
    }
    val bmp = Bitmap.createBitmap(NOISE_SIZE, NOISE_SIZE, Bitmap.Config.ARGB_8888)
    // The stride equals the width because the rows are packed back to back.
    bmp.setPixels(pixels, 0, NOISE_SIZE, 0, 0, NOISE_SIZE, NOISE_SIZE)
    return bmp.asImageBitmap()
}

/**
 * Draws the grain by tiling the texture, with [alpha] from [GlassSpec], and
 * clipped to the roundRect of radius [cornerRadiusPx] (clip via Path + Canvas).
 */
fun DrawScope.drawNoise(
    noise: ImageBitmap,
    alpha: Float,
    cornerRadiusPx: Float,
) {
    // Skipping here avoids allocating the shader and path when there is no visible grain.
    if (alpha <= 0f) return
    // Repeating the texture covers any size with the 128px tile.
    val shader = ImageShader(noise, TileMode.Repeated, TileMode.Repeated)
    val brush = ShaderBrush(shader)

    // Clip to the glass's roundRect (no BlurMaskFilter, no RenderEffect).
    val path = Path().apply {
        addRoundRect(RoundRect(0f, 0f, size.width, size.height, cornerRadiusPx, cornerRadiusPx))
    }
    // Intersect keeps the grain inside the rounded outline.
    clipPath(path, clipOp = ClipOp.Intersect) {
        drawRect(brush = brush, topLeft = Offset.Zero, size = Size(size.width, size.height), alpha = alpha)
    }
}

/** Convenience converter: takes a scalar radius (px) → a uniform [CornerRadius]. */
fun cornerRadiusOf(px: Float): CornerRadius = CornerRadius(px, px)

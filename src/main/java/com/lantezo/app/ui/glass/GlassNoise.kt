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
 * Grão/ruído procedural de vidro. Textura minúscula (128×128) de pontos
 * monocromáticos gerada com seed fixo, repetida no `shader` do
 * [ShaderBrush] — barato, determinístico entre recomposições e sem asset
 * externo (Canvas-only).
 */

// Seed fixo: a textura é idêntica a cada build/recomposição.
private const val NOISE_SEED = 0x4C514348
/**
 * That is 128 × 128 = 16384 pixels, or 64 KiB in ARGB_8888.
 */
private const val NOISE_SIZE = 128

/**
 * Bitmap de grão em tons de cinza opacos, montado com [Bitmap.setPixels].
 * `remember{}` evita reconstruir.
 */
@Composable
fun rememberGlassNoise(): ImageBitmap =
    remember { generateNoiseBitmap() }

private fun generateNoiseBitmap(): ImageBitmap {
    // The same seed yields the same sequence, so the tile never changes between generations.
    val rng = Random(NOISE_SEED)
    val pixels = IntArray(NOISE_SIZE * NOISE_SIZE)
    for (i in pixels.indices) {
        // grão de luminância em toda a faixa 0..255, alpha cheio
        // (a intensidade final vem do `alpha` do drawNoise, de GlassSpec).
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
 * Desenha o grão repetindo a textura em azulejo, com [alpha] de [GlassSpec] e
 * recortado ao roundRect com raio [cornerRadiusPx] (clip via Path + Canvas).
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

    // Clip ao roundRect do vidro (sem BlurMaskFilter, sem RenderEffect).
    val path = Path().apply {
        addRoundRect(RoundRect(0f, 0f, size.width, size.height, cornerRadiusPx, cornerRadiusPx))
    }
    // Intersect keeps the grain inside the rounded outline.
    clipPath(path, clipOp = ClipOp.Intersect) {
        drawRect(brush = brush, topLeft = Offset.Zero, size = Size(size.width, size.height), alpha = alpha)
    }
}

/** Conversor de conveniência: aceita raio escalar (px) → [CornerRadius] uniforme. */
fun cornerRadiusOf(px: Float): CornerRadius = CornerRadius(px, px)

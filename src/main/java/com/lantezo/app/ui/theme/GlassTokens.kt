/*
 * Supplies the numeric and colour constants for a frosted-glass UI: per-level blur, radius, fill
 * alpha, saturation, elevation, highlight, specular and border values, plus theme-specific
 * backgrounds, blobs, dots, shadows and scrims. Most functions branch only on a GlassLevel, only
 * on an isDark flag, or on both. specFor gathers every per-level value for one level and theme
 * into a single GlassSpec. The light and dark blob and dot tables share positions and sizes and
 * differ only in colour and alpha.
 */
package com.lantezo.app.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.lantezo.app.ui.glass.BlobSpec
import com.lantezo.app.ui.glass.GlassLevel
import com.lantezo.app.ui.glass.GlassSpec

object GlassTokens {
    /**
     * Theme selectors: each returns the dark variant when isDark is true and the light one
     * otherwise, so callers pass the same flag to keep background, blobs, dots and noise
     * consistent.
     */
    fun bgGradient(isDark: Boolean) = if (isDark) bgGradientDark else bgGradientLight
    fun bgTop(isDark: Boolean) = if (isDark) bgDarkTop else bgLightTop
    fun bgBottom(isDark: Boolean) = if (isDark) bgDarkBottom else bgLightBottom
    fun blobs(isDark: Boolean) = if (isDark) blobsDark else blobsLight
    fun detailDots(isDark: Boolean) = if (isDark) detailDotsDark else detailDotsLight
    fun noiseAlpha(isDark: Boolean) = if (isDark) NOISE_ALPHA_DARK else NOISE_ALPHA_LIGHT

    /**
     * Blur shrinks from container (44dp) to control (16dp), and a received bubble blurs like a
     * card. A sent bubble gets 0dp because its fill is nearly opaque (0.92 light, 0.88 dark), so
     * blur would barely show.
     */
    fun blurFor(level: GlassLevel) = when (level) {
        GlassLevel.L2_CONTAINER -> 44.dp
        GlassLevel.L3_CARD -> 28.dp
        GlassLevel.L4_CONTROL -> 16.dp
        GlassLevel.BUBBLE_RECEIVED -> 28.dp
        GlassLevel.BUBBLE_SENT -> 0.dp
    }

    /**
     * Both bubble kinds share a 20dp radius, so sent and received bubbles have the same shape and
     * differ only in fill, blur and border.
     */
    fun radiusFor(level: GlassLevel) = when (level) {
        GlassLevel.L2_CONTAINER -> 32.dp
        GlassLevel.L3_CARD -> 24.dp
        GlassLevel.L4_CONTROL -> 16.dp
        GlassLevel.BUBBLE_RECEIVED -> 20.dp
        GlassLevel.BUBBLE_SENT -> 20.dp
    }

    // Fill alpha per level in the light theme.
    fun fillAlphaLightFor(level: GlassLevel) = when (level) {
        GlassLevel.L2_CONTAINER -> 0.60f
        GlassLevel.L3_CARD -> 0.52f
        GlassLevel.L4_CONTROL -> 0.42f
        GlassLevel.BUBBLE_RECEIVED -> 0.62f
        GlassLevel.BUBBLE_SENT -> 0.92f
    }

    // Fill alpha per level in the dark theme, more transparent than the light one.
    fun fillAlphaDarkFor(level: GlassLevel) = when (level) {
        GlassLevel.L2_CONTAINER -> 0.12f
        GlassLevel.L3_CARD -> 0.10f
        GlassLevel.L4_CONTROL -> 0.08f
        GlassLevel.BUBBLE_RECEIVED -> 0.10f
        // The sent bubble stays nearly opaque in dark mode, while every other level drops to
        // 0.08–0.12.
        GlassLevel.BUBBLE_SENT -> 0.88f
    }

    // Picks the fill alpha by theme.
    fun fillAlphaFor(level: GlassLevel, isDark: Boolean) =
        if (isDark) fillAlphaDarkFor(level) else fillAlphaLightFor(level)

    // Saturation per level.
    fun saturationFor(level: GlassLevel) = when (level) {
        GlassLevel.L2_CONTAINER -> 1.15f
        GlassLevel.L3_CARD -> 1.12f
        GlassLevel.L4_CONTROL -> 1.08f
        GlassLevel.BUBBLE_RECEIVED -> 1.12f
        GlassLevel.BUBBLE_SENT -> 1.00f
    }

    /**
     * Bubbles sit at 3dp, between a control (2dp) and a card (6dp).
     */
    fun elevationFor(level: GlassLevel) = when (level) {
        GlassLevel.L2_CONTAINER -> 8.dp
        GlassLevel.L3_CARD -> 6.dp
        GlassLevel.L4_CONTROL -> 2.dp
        GlassLevel.BUBBLE_RECEIVED -> 3.dp
        GlassLevel.BUBBLE_SENT -> 3.dp
    }

    // Alpha of the top highlight per level.
    fun topHighlightAlphaFor(level: GlassLevel) = when (level) {
        GlassLevel.L2_CONTAINER -> 0.35f
        GlassLevel.L3_CARD -> 0.28f
        GlassLevel.L4_CONTROL -> 0.22f
        GlassLevel.BUBBLE_RECEIVED -> 0.28f
        GlassLevel.BUBBLE_SENT -> 0.24f
    }

    // Alpha of the specular reflection per level.
    fun specularAlphaFor(level: GlassLevel) = when (level) {
        GlassLevel.L2_CONTAINER -> 0.18f
        GlassLevel.L3_CARD -> 0.18f
        GlassLevel.L4_CONTROL -> 0.14f
        GlassLevel.BUBBLE_RECEIVED -> 0.18f
        GlassLevel.BUBBLE_SENT -> 0.12f
    }

    // Alpha of the inner shadow per theme.
    fun innerShadowAlphaFor(isDark: Boolean) = if (isDark) 0.18f else 0.06f

    // Border width per level.
    fun borderWidthFor(level: GlassLevel) = when (level) {
        // Uses Float.dp for the fractional widths. Widths step down from 1.5dp to 1dp, and all
        // three smaller levels share 1dp.
        GlassLevel.L2_CONTAINER -> 1.5f.dp
        GlassLevel.L3_CARD -> 1.2f.dp
        GlassLevel.L4_CONTROL -> 1.dp
        GlassLevel.BUBBLE_RECEIVED -> 1.dp
        GlassLevel.BUBBLE_SENT -> 1.dp
    }

    /**
     * Received bubbles have their own theme-dependent pair, and sent bubbles use one pair in both
     * themes. The else branch covers the three L-levels with the generic borders. Each list runs
     * from a stronger to a weaker white.
     */
    fun borderFor(level: GlassLevel, isDark: Boolean): List<Color> = when (level) {
        GlassLevel.BUBBLE_RECEIVED -> if (isDark) borderBubbleDark else borderBubbleLight
        GlassLevel.BUBBLE_SENT -> borderBubbleSent
        else -> if (isDark) borderDark else borderLight
    }

    /**
     * Example: specFor(L3_CARD, true) gives radius 24dp, blur 28dp, fill 0.10, saturation 1.12,
     * elevation 6dp, borderDark at 1.2dp, highlight 0.28, specular 0.18, inner shadow 0.18 and
     * noise 0.04. fillColor is glassFillWhite for every level, and the sent-bubble gradient is not
     * part of the spec.
     */
    fun specFor(level: GlassLevel, isDark: Boolean): GlassSpec = GlassSpec(
        cornerRadius = radiusFor(level),
        blurRadius = blurFor(level),
        fillAlpha = fillAlphaFor(level, isDark),
        saturation = saturationFor(level),
        elevation = elevationFor(level),
        borderColors = borderFor(level, isDark),
        borderWidth = borderWidthFor(level),
        topHighlightAlpha = topHighlightAlphaFor(level),
        specularAlpha = specularAlphaFor(level),
        innerShadowAlpha = innerShadowAlphaFor(isDark),
        fillColor = glassFillWhite,
        noiseAlpha = noiseAlpha(isDark)
    )

    /**
     * Two-colour lists for the sent bubble, using brand colours in light and accent colours in
     * dark, chosen by bubbleSentGradient.
     */
    val bubbleSentGradientLight = listOf(brandBlue, brandPurple)
    val bubbleSentGradientDark = listOf(AccentBlue, accentPurple)
    val borderBubbleSent = listOf(Color.White.copy(alpha = 0.20f), Color.White.copy(alpha = 0.10f))

    /**
     * The full qualification makes the initializer read the package-level property rather than
     * this member of the same name.
     */
    val bubbleSentShadow = com.lantezo.app.ui.theme.bubbleSentShadow
    val bubbleReceivedShadow = Color(0x1A000000)
    fun bubbleSentGradient(isDark: Boolean) = if (isDark) bubbleSentGradientDark else bubbleSentGradientLight

    fun shadowSpot(isDark: Boolean) = if (isDark) shadowSpotDark else shadowSpotLight
    fun shadowAmbient(isDark: Boolean) = if (isDark) shadowAmbientDark else shadowAmbientLight

    fun scrim(isDark: Boolean) = if (isDark) scrimDark else scrimLight

    const val MENU_SCRIM_ALPHA = 0.30f
    const val NOISE_ALPHA_LIGHT = 0.02f
    const val NOISE_ALPHA_DARK  = 0.04f

    val bgGradientLight: List<Color> = listOf(bgLightTop, bgLightMid, bgLightBottom)
    val bgGradientDark:  List<Color> = listOf(bgDarkTop,  bgDarkMid,  bgDarkBottom)

    /**
     * Four entries whose arguments match blobsDark except for the colour and the fifth value,
     * which is lower in dark (0.45 here versus 0.35). The seventh value differs per entry, from
     * 9500 to 14000.
     */
    val blobsLight = listOf(
        BlobSpec(-0.05f, 0.02f, 380f, blobLight1, 0.45f, 0.00f, 11000),
        BlobSpec( 1.06f, 0.20f, 340f, blobLight2, 0.38f, 0.25f, 13000),
        BlobSpec( 0.18f, 0.96f, 300f, blobLight3, 0.32f, 0.50f,  9500),
        BlobSpec( 0.88f, 0.82f, 260f, blobLight4, 0.26f, 0.75f, 14000),
    )

    val blobsDark = listOf(
        BlobSpec(-0.05f, 0.02f, 380f, blobDark1, 0.35f, 0.00f, 11000),
        BlobSpec( 1.06f, 0.20f, 340f, blobDark2, 0.30f, 0.25f, 13000),
        BlobSpec( 0.18f, 0.96f, 300f, blobDark3, 0.22f, 0.50f,  9500),
        BlobSpec( 0.88f, 0.82f, 260f, blobDark4, 0.16f, 0.75f, 14000),
    )

    /**
     * Twelve entries that pass 0f and 0 as their last two arguments, unlike the blobs. The sixth
     * entry uses plain white instead of a blob colour.
     */
    val detailDotsLight = listOf(
        BlobSpec(0.12f, 0.18f, 70f, blobLight1, 0.16f, 0f, 0),
        BlobSpec(0.34f, 0.10f, 52f, blobLight2, 0.14f, 0f, 0),
        BlobSpec(0.62f, 0.16f, 84f, blobLight3, 0.12f, 0f, 0),
        BlobSpec(0.86f, 0.08f, 46f, blobLight4, 0.15f, 0f, 0),
        BlobSpec(0.08f, 0.42f, 58f, blobLight2, 0.13f, 0f, 0),
        BlobSpec(0.46f, 0.38f, 90f, Color.White, 0.10f, 0f, 0),
        BlobSpec(0.78f, 0.44f, 64f, blobLight1, 0.12f, 0f, 0),
        BlobSpec(0.20f, 0.66f, 48f, blobLight4, 0.14f, 0f, 0),
        BlobSpec(0.54f, 0.70f, 76f, blobLight3, 0.11f, 0f, 0),
        BlobSpec(0.90f, 0.72f, 54f, blobLight2, 0.13f, 0f, 0),
        BlobSpec(0.30f, 0.88f, 66f, blobLight1, 0.12f, 0f, 0),
        BlobSpec(0.66f, 0.92f, 44f, blobLight4, 0.15f, 0f, 0),
    )

    /**
     * Mirrors detailDotsLight entry for entry, using dark blob colours and fifth values lower by
     * 0.01 to 0.02.
     */
    val detailDotsDark = listOf(
        BlobSpec(0.12f, 0.18f, 70f, blobDark1, 0.14f, 0f, 0),
        BlobSpec(0.34f, 0.10f, 52f, blobDark2, 0.12f, 0f, 0),
        BlobSpec(0.62f, 0.16f, 84f, blobDark3, 0.10f, 0f, 0),
        BlobSpec(0.86f, 0.08f, 46f, blobDark4, 0.13f, 0f, 0),
        BlobSpec(0.08f, 0.42f, 58f, blobDark2, 0.11f, 0f, 0),
        BlobSpec(0.46f, 0.38f, 90f, Color.White, 0.08f, 0f, 0),
        BlobSpec(0.78f, 0.44f, 64f, blobDark1, 0.12f, 0f, 0),
        BlobSpec(0.20f, 0.66f, 48f, blobDark4, 0.13f, 0f, 0),
        BlobSpec(0.54f, 0.70f, 76f, blobDark3, 0.09f, 0f, 0),
        BlobSpec(0.90f, 0.72f, 54f, blobDark2, 0.11f, 0f, 0),
        BlobSpec(0.30f, 0.88f, 66f, blobDark1, 0.10f, 0f, 0),
        BlobSpec(0.66f, 0.92f, 44f, blobDark4, 0.13f, 0f, 0),
    )

    // Alpha 0.55 / 0.06 in light, 0.28 / 0.04 in dark.
    val borderLight = listOf(Color.White.copy(alpha = 0.55f), Color.White.copy(alpha = 0.06f))
    val borderDark  = listOf(Color.White.copy(alpha = 0.28f), Color.White.copy(alpha = 0.04f))
    /**
     * Bubble borders start weaker than the generic ones (0.35 versus 0.55 in light, 0.22 versus
     * 0.28 in dark) and end at the same alphas.
     */
    val borderBubbleLight = listOf(Color.White.copy(alpha = 0.35f), Color.White.copy(alpha = 0.06f))
    val borderBubbleDark  = listOf(Color.White.copy(alpha = 0.22f), Color.White.copy(alpha = 0.04f))
}

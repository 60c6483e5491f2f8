package com.lantezo.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

// Brand core
val BrandBlue      = Color(0xFF6E8BFF)
val BrandPurple    = Color(0xFF8B5CF6)
/**
 * BubbleSentShadow repeats this RGB at alpha 0x47 (about 28%) as a separate literal, so it won't
 * follow a change here.
 */
val AccentBlue     = Color(0xFF5B7CFA)
val AccentPurple   = Color(0xFF7C3AED)
val AccentCyan     = Color(0xFF00D4FF)
val AccentPink     = Color(0xFFFF4D9D)

// Text light
val TextPrimaryLight     = Color(0xFF14161C)
val TextSecondaryLight   = Color(0xFF5A6072)
val TextPlaceholderLight = Color(0xFF9AA1B4)

// Text dark
val TextPrimaryDark     = Color(0xFFF5F7FA)
val TextSecondaryDark   = Color(0xFFA8B0C4)
val TextPlaceholderDark = Color(0xFF6B7386)

// Gradient stops — light
val BgLightTop    = Color(0xFFEEF2FF)
val BgLightMid    = Color(0xFFF8E8FF)
val BgLightBottom = Color(0xFFE6FBFF)

// Gradient stops — dark
val BgDarkTop    = Color(0xFF0A0E1A)
val BgDarkMid    = Color(0xFF14102A)
val BgDarkBottom = Color(0xFF061420)

// Blob colors
val BlobLight1 = Color(0xFF7C9CFF) // blue
val BlobLight2 = Color(0xFFC89BFF) // vio
val BlobLight3 = Color(0xFF8FE9FF) // cya
val BlobLight4 = Color(0xFFFFB3D1) // pk

/**
 * BlobDark3 and BlobDark4 repeat AccentCyan and AccentPink as literals rather than referencing
 * them.
 */
val BlobDark1 = Color(0xFF3D5BFF)
val BlobDark2 = Color(0xFF8B3DFF)
val BlobDark3 = Color(0xFF00D4FF)
val BlobDark4 = Color(0xFFFF4D9D)

// Status
val StatusOnline  = Color(0xFF34C759)
val StatusWarning = Color(0xFFFFB020)
val StatusError   = Color(0xFFFF4D6D)
val StatusDanger  = Color(0xFFFF3B30)

// Glass camada
val GlassFillWhite     = Color.White
/**
 * Colors are 0xAARRGGBB, so the top byte is alpha: 0x0F is 15/255, about 6%, and 0x2E is about
 * 18%.
 */
val InnerShadowLight   = Color(0x0F000000)
val InnerShadowDark    = Color(0x2E000000)
val ShadowSpotLight    = Color(0x29000000)
val ShadowAmbientLight = Color(0x1A000000)
val ShadowSpotDark     = Color(0x24000000)
val ShadowAmbientDark  = Color(0x1F000000)

// Bubble
val BubbleSentShadow = Color(0x475B7CFA)

// Overlays
val ScrimLight = Color(0x59141A2E)
/**
 * Same RGB as BgDarkTop at alpha 0x59 (89/255, about 35%), the same opacity as ScrimLight.
 */
val ScrimDark  = Color(0x590A0E1A)

// Skeleton
val SkeletonBaseLight    = Color(0x1F14161C)
/**
 * Skeleton bases are the primary text colors at low alpha (0x1F is about 12%, 0x26 about 15%),
 * copied as literals.
 */
val SkeletonBaseDark     = Color(0x26F5F7FA)
val SkeletonShimmerLight = Color(0x40FFFFFF)
val SkeletonShimmerDark  = Color(0x2EFFFFFF)

/**
 * Roles not passed keep Material 3's baseline light values; outlineVariant is TextSecondaryLight
 * at 0x1F alpha.
 */
val LightColorScheme = lightColorScheme(
    primary          = AccentBlue,
    onPrimary        = Color.White,
    primaryContainer = BrandBlue,
    onPrimaryContainer = Color.White,
    secondary        = BrandPurple,
    onSecondary      = Color.White,
    secondaryContainer = Color(0xFFEDE4FF),
    onSecondaryContainer = Color(0xFF2A1B4D),
    tertiary         = AccentCyan,
    onTertiary       = Color(0xFF00303A),
    background       = BgLightTop,
    onBackground     = TextPrimaryLight,
    surface          = Color.White,
    onSurface        = TextPrimaryLight,
    surfaceVariant   = Color(0xFFF1F3FB),
    onSurfaceVariant = TextSecondaryLight,
    error            = StatusError,
    onError          = Color.White,
    outline          = TextPlaceholderLight,
    outlineVariant   = Color(0x1F5A6072),
    scrim            = ScrimLight,
)

/**
 * Roles not passed keep Material 3's baseline dark values; outlineVariant is TextSecondaryDark at
 * 0x33 (20%) alpha.
 */
val DarkColorScheme = darkColorScheme(
    primary          = Color(0xFF8FA6FF),
    onPrimary        = Color(0xFF0A1024),
    primaryContainer = Color(0xFF2A3A7A),
    onPrimaryContainer = Color(0xFFE7ECFF),
    secondary        = Color(0xFFC4A6FF),
    onSecondary      = Color(0xFF2A1B4D),
    secondaryContainer = Color(0xFF3A2A66),
    onSecondaryContainer = Color(0xFFEDE4FF),
    tertiary         = Color(0xFF6BE3FF),
    onTertiary       = Color(0xFF00303A),
    background       = BgDarkTop,
    onBackground     = TextPrimaryDark,
    surface          = Color(0xFF12162A),
    onSurface        = TextPrimaryDark,
    surfaceVariant   = Color(0xFF1C2138),
    onSurfaceVariant = TextSecondaryDark,
    error            = Color(0xFFFF7A90),
    onError          = Color(0xFF3A0510),
    outline          = TextPlaceholderDark,
    outlineVariant   = Color(0x33A8B0C4),
    scrim            = ScrimDark,
)

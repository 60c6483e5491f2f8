/*
 * Defines the app's palette as top-level Compose colors and builds Material 3 light and dark color
 * schemes from them. Each literal is an ARGB Long, so the high byte is alpha: 0xFF is opaque, and
 * smaller values give the translucent shadows, scrims and skeleton fills. The light scheme mostly
 * points at the named constants. The dark scheme inlines most of its colors, so only its
 * background, text, outline and scrim roles follow edits to the named dark constants. Blob, glass,
 * shadow, bubble and skeleton colors belong to neither scheme and are reached only by name.
 */
package com.lantezo.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

// Brand core
val brandBlue      = Color(0xFF6E8BFF)
val brandPurple    = Color(0xFF8B5CF6)
/**
 * bubbleSentShadow repeats this RGB at alpha 0x47 (about 28%) as a separate literal, so it won't
 * follow a change here.
 */
val AccentBlue     = Color(0xFF5B7CFA)
val accentPurple   = Color(0xFF7C3AED)
/**
 * Also used as the light scheme's tertiary role.
 */
val accentCyan     = Color(0xFF00D4FF)
val accentPink     = Color(0xFFFF4D9D)

// Text light
val TextPrimaryLight     = Color(0xFF14161C)
val TextSecondaryLight   = Color(0xFF5A6072)
val TextPlaceholderLight = Color(0xFF9AA1B4)

// Text dark
val TextPrimaryDark     = Color(0xFFF5F7FA)
val TextSecondaryDark   = Color(0xFFA8B0C4)
val TextPlaceholderDark = Color(0xFF6B7386)

// Gradient stops — light
val bgLightTop    = Color(0xFFEEF2FF)
val bgLightMid    = Color(0xFFF8E8FF)
val bgLightBottom = Color(0xFFE6FBFF)

// Gradient stops — dark
val bgDarkTop    = Color(0xFF0A0E1A)
val bgDarkMid    = Color(0xFF14102A)
val bgDarkBottom = Color(0xFF061420)

// Blob colors
val blobLight1 = Color(0xFF7C9CFF) // blue
val blobLight2 = Color(0xFFC89BFF) // vio
val blobLight3 = Color(0xFF8FE9FF) // cya
val blobLight4 = Color(0xFFFFB3D1) // pk

/**
 * blobDark3 and blobDark4 repeat accentCyan and accentPink as literals rather than referencing
 * them.
 */
val blobDark1 = Color(0xFF3D5BFF)
val blobDark2 = Color(0xFF8B3DFF)
val blobDark3 = Color(0xFF00D4FF)
val blobDark4 = Color(0xFFFF4D9D)

// Status
val statusOnline  = Color(0xFF34C759)
val statusWarning = Color(0xFFFFB020)
val statusError   = Color(0xFFFF4D6D)
/**
 * A separate red from statusError; only statusError feeds a scheme, as the light error color.
 */
val StatusDanger  = Color(0xFFFF3B30)

// Glass layer
val glassFillWhite     = Color.White
/**
 * These are black at low alpha: 0x0F is about 6% and 0x2E about 18%.
 */
val InnerShadowLight   = Color(0x0F000000)
val InnerShadowDark    = Color(0x2E000000)
val shadowSpotLight    = Color(0x29000000)
val shadowAmbientLight = Color(0x1A000000)
val shadowSpotDark     = Color(0x24000000)
val shadowAmbientDark  = Color(0x1F000000)

// Bubble
val bubbleSentShadow = Color(0x475B7CFA)

// Overlays
val scrimLight = Color(0x59141A2E)
/**
 * Same RGB as bgDarkTop at alpha 0x59 (89/255, about 35%), the same opacity as scrimLight.
 */
val scrimDark  = Color(0x590A0E1A)

// Skeleton
val skeletonBaseLight    = Color(0x1F14161C)
/**
 * Each skeleton base reuses its theme's primary text RGB at low alpha: 0x1F (about 12%) on light,
 * 0x26 (about 15%) on dark.
 */
val skeletonBaseDark     = Color(0x26F5F7FA)
val skeletonShimmerLight = Color(0x40FFFFFF)
val skeletonShimmerDark  = Color(0x2EFFFFFF)

/**
 * Roles not passed here keep lightColorScheme defaults. outlineVariant is TextSecondaryLight's RGB
 * at alpha 0x1F, so changing that text color won't move it.
 */
val LightColorScheme = lightColorScheme(
    primary          = AccentBlue,
    onPrimary        = Color.White,
    primaryContainer = brandBlue,
    onPrimaryContainer = Color.White,
    secondary        = brandPurple,
    onSecondary      = Color.White,
    secondaryContainer = Color(0xFFEDE4FF),
    onSecondaryContainer = Color(0xFF2A1B4D),
    tertiary         = accentCyan,
    onTertiary       = Color(0xFF00303A),
    background       = bgLightTop,
    onBackground     = TextPrimaryLight,
    surface          = Color.White,
    onSurface        = TextPrimaryLight,
    surfaceVariant   = Color(0xFFF1F3FB),
    onSurfaceVariant = TextSecondaryLight,
    error            = statusError,
    onError          = Color.White,
    outline          = TextPlaceholderLight,
    outlineVariant   = Color(0x1F5A6072),
    scrim            = scrimLight,
)

/**
 * The error color here differs from statusError. outlineVariant is TextSecondaryDark's RGB at
 * alpha 0x33 (20%), written as a separate literal. onTertiary matches the light scheme's value.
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
    background       = bgDarkTop,
    onBackground     = TextPrimaryDark,
    surface          = Color(0xFF12162A),
    onSurface        = TextPrimaryDark,
    surfaceVariant   = Color(0xFF1C2138),
    onSurfaceVariant = TextSecondaryDark,
    error            = Color(0xFFFF7A90),
    onError          = Color(0xFF3A0510),
    outline          = TextPlaceholderDark,
    outlineVariant   = Color(0x33A8B0C4),
    scrim            = scrimDark,
)

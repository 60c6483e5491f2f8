package com.lantezo.app.ui.theme

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

object Motion {
    // Durations (ms)
    const val DURATION_MICRO = 120       // State feedback
    const val DURATION_SHORT = 200       // Hover / focus
    const val DURATION_LOCAL = 260       // Message arrivals, menu appear
    const val DURATION_PAGE = 320        // Page transitions
    /**
     * Under reduced motion, duration() turns this 12 s loop into 120 ms.
     */
    const val DURATION_AMBIENT = 12000   // Background loop: 12 s
    const val DURATION_REDUCED = 120     // Reduced Motion fallback

    // Easings (cubic-bezier equivalents)
    val easingStandard: Easing = CubicBezierEasing(0.4f, 0.0f, 0.2f, 1.0f)
    val easingEmphasizedDecelerate: Easing = CubicBezierEasing(0.2f, 0.0f, 0.0f, 1.0f)
    val EasingAccelerate: Easing = CubicBezierEasing(0.4f, 0.0f, 1.0f, 1.0f)
    /**
     * The second control point's y is 1.56, above 1, so the value briefly passes its target before
     * settling back.
     */
    val EasingOvershoot: Easing = CubicBezierEasing(0.34f, 1.56f, 0.64f, 1.0f)

    // Additional easings
    val EasingIn: Easing = CubicBezierEasing(0.4f, 0.0f, 1.0f, 1.0f)
    val EasingSine: Easing = FastOutSlowInEasing
    val EasingOut: Easing = CubicBezierEasing(0.0f, 0.0f, 0.2f, 1.0f)

    // Springs
    val springDefault = spring<Float>(dampingRatio = 1.0f, stiffness = 1500f)
    val SpringBouncy = spring<Float>(dampingRatio = 0.5f, stiffness = 1500f)

    /**
     * The delay is added on top of the duration: tweenMs(200, delayMillis = 100) ends 300 ms after
     * it starts.
     */
    fun tweenMs(durationMillis: Int, easing: Easing = easingStandard, delayMillis: Int = 0): TweenSpec<Float> =
        tween(durationMillis = durationMillis, delayMillis = delayMillis, easing = easing)

    /**
     * Reduced motion ignores baseMs entirely: duration(320, true) and duration(12000, true) both
     * return 120.
     */
    fun duration(baseMs: Int, reduced: Boolean): Int = if (reduced) DURATION_REDUCED else baseMs

    // ---- Interaction motions ----
    // A1. Message send
    val A1_BUBBLE_SPRING: SpringSpec<Float> = spring(dampingRatio = 0.75f, stiffness = 380f)
    const val A1_BUBBLE_SCALE_FROM = 0.92f
    const val A1_BUBBLE_OFFSET_Y_DP = 16
    const val A1_BUBBLE_ENTER_MS = 260
    const val A1_BUBBLE_STAGGER_MS = 30

    // A2. Page transitions
    const val A2_PAGE_ENTER_MS = 320
    const val A2_PAGE_EXIT_MS = 240
    const val A2_EXIT_ALPHA_TO = 0.6f
    const val A2_ENTER_OFFSET_X_DP = 24
    /**
     * Negative, so the exiting page moves the opposite way from the entering page's +24 dp.
     */
    const val A2_EXIT_OFFSET_X_DP = -8

    // A3. Input focus morph
    const val A3_FOCUS_MS = 200
    const val A3_UNFOCUS_MS = 160
    const val A3_HEIGHT_FROM_DP = 48
    const val A3_HEIGHT_TO_DP = 56
    const val A3_RADIUS_FROM_DP = 24
    const val A3_RADIUS_TO_DP = 20
    const val A3_BORDER_ALPHA_FROM = 0.06f
    const val A3_BORDER_ALPHA_TO = 0.40f
    const val A3_BLUR_FROM_DP = 20
    const val A3_BLUR_TO_DP = 32

    // A4. Pull to refresh
    val A4_BOUNCE_SPRING: SpringSpec<Float> = spring(dampingRatio = 0.6f, stiffness = 300f)
    const val A4_BOUNCE_MS = 380
    const val A4_THRESHOLD_DP = 72
    const val A4_HOLD_DP = 56
    const val A4_DAMPING = 0.35f

    // A5. Voice hold button
    const val A5_PRESS_MS = 120
    const val A5_PRESS_SCALE = 0.92f
    const val A5_ENABLE_MS = 160
    const val A5_MORPH_MS = 300
    const val A5_SUCCESS_HOLD_MS = 400

    // A6. Send button morph
    val A6_PUNCH_SPRING: SpringSpec<Float> = spring(dampingRatio = 0.5f, stiffness = 500f)
    const val A6_PUNCH_MS = 260
    const val A6_PUNCH_SCALE = 1.25f
    const val A6_CLEAR_MS = 180
    const val A6_CLEAR_SCALE = 0.4f
    const val A6_CLEAR_FLOAT_DP = 4

    // A7. Message status
    const val A7_STATUS_MS = 220
    const val A7_PUNCH_SCALE = 1.15f

    // A8. Ambient blobs
    const val A8_BLOB_MIN_MS = 8000
    const val A8_BLOB_MAX_MS = 14000
    const val A8_DRIFT_X = 0.08f
    const val A8_DRIFT_Y = 0.06f
    const val A8_SCALE = 0.06f

    // A9. Long-press context menu
    const val A9_MENU_MS = 180
    const val A9_MENU_SCALE_FROM = 0.90f
    const val A9_BUBBLE_SCALE = 1.04f
    const val A9_SCRIM_ALPHA = 0.30f
    const val A9_MENU_BLUR_DP = 40
    const val A9_ITEM_STAGGER_MS = 25

    // A10. Loading states
    const val A10_SHIMMER_MS = 1200
    const val A10_BLUR_FROM_DP = 40
    const val A10_CROSSFADE_MS = 240
    const val A10_SHARED_MS = 280

    // A11. Voice waveform timing
    const val A11_WAVE_SAMPLE_MS = 16        // Sampling interval (≈60fps)
    /**
     * Each bar takes 3 + 2 = 5 dp of width, so 100 dp holds 20 bars.
     */
    const val A11_WAVE_BAR_WIDTH_DP = 3      // Bar width
    const val A11_WAVE_BAR_GAP_DP = 2        // Gap between bars
    const val A11_WAVE_BAR_RADIUS_DP = 1.5f  // Rounded corners

    // A12. Keyboard (IME) animation
    const val A12_IME_MS = 250

    // Bottom sheet expand
    const val SHEET_EXPAND_MS = 240

    // Dismiss animation (e.g. drag-to-dismiss media)
    const val MEDIA_DISMISS_MS = 260

    // Toast enter / exit animation
    const val TOAST_ENTER_MS = 220
    /**
     * A Long, unlike the Int durations around it, so it needs conversion wherever an Int is
     * expected.
     */
    const val TOAST_HOLD_MS  = 1800L
    const val TOAST_EXIT_MS  = 180
}

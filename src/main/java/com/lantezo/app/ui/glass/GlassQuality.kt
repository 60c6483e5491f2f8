package com.lantezo.app.ui.glass

import android.content.Context
import android.os.PowerManager
import android.provider.Settings
import android.view.Choreographer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext

/**
 * Visual fidelity level of the glass.
 */
enum class GlassQuality {
    /**
     * The entries are declared from highest fidelity down to OFF.
     */
    HIGH,
    BALANCED,
    OFF,
}

private const val TARGET_FPS = 50f
private const val NANOS_PER_SECOND_F = 1_000_000_000f
private const val NANOS_PER_WINDOW = 2_000_000_000L
private const val MAX_STRIKES = 3

/**
 * Provides the effective [GlassQuality] to the glass/animation layer. Defaults to HIGH.
 */
val LocalGlassQuality = compositionLocalOf { GlassQuality.HIGH }

/** Whether motion is enabled. Defaults to true. */
val LocalMotionEnabled = compositionLocalOf { true }

/**
 * Manual override for the glass quality.
 * Null means "Auto": [rememberGlassQuality] then derives it from frame timing.
 */
val LocalGlassQualityOverride = staticCompositionLocalOf<GlassQuality?> { null }

/**
 * Monitors real frame timing via [Choreographer]. Over rolling 2-second windows:
 *  - at/above [TARGET_FPS] ⇒ HIGH and resets the strike count;
 *  - below target ⇒ BALANCED for this window and one more strike;
 *  - below target once [MAX_STRIKES] strikes have piled up ⇒ OFF.
 *
 * So the app starts at full HIGH and only steps DOWN when the *measured* frame rate proves it.
 */
@Composable
fun rememberGlassQuality(): State<GlassQuality> {
    val choreographer = remember { Choreographer.getInstance() }
    val manualOverride = LocalGlassQualityOverride.current
    var quality by remember { mutableStateOf(GlassQuality.HIGH) }
    // The counters live inside the effect, so a restart begins with a fresh window and zero
    // strikes.
    DisposableEffect(choreographer) {
        var frames = 0
        var windowStartNs = 0L
        var strikes = 0
        val callback = object : Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                // A zero start marks "no window yet", so the first frame opens the window and
                // counts toward it.
                if (windowStartNs == 0L) windowStartNs = frameTimeNanos
                frames++
                val elapsed = frameTimeNanos - windowStartNs
                if (elapsed >= NANOS_PER_WINDOW) {
                    // For example, 90 frames over 2_000_000_000 ns gives 90 * 1e9 / 2e9 = 45 fps,
                    // below 50, so the tier drops.
                    val fps = frames * NANOS_PER_SECOND_F / elapsed.toFloat()
                    if (fps >= TARGET_FPS) {
                        if (quality != GlassQuality.HIGH) quality = GlassQuality.HIGH
                        strikes = 0
                    } else if (strikes >= MAX_STRIKES) {
                        quality = GlassQuality.OFF
                    } else {
                        quality = GlassQuality.BALANCED
                        strikes++
                    }
                    frames = 0
                    windowStartNs = frameTimeNanos
                }
                // Frame callbacks fire once, so re-posting keeps the sampling running every frame.
                choreographer.postFrameCallback(this)
            }
        }
        choreographer.postFrameCallback(callback)
        // Removing the pending callback stops the re-post loop when the composable leaves
        // composition.
        onDispose { choreographer.removeFrameCallback(callback) }
    }
    // A manual (non-Auto) choice wins over the Choreographer-measured tier.
    return remember(manualOverride, quality) {
        derivedStateOf { manualOverride ?: quality }
    }
}

/**
 * Whether the OS power-saver / battery-saver mode is on, read once per context.
 */
@Composable
fun rememberPowerSaveMode(): Boolean {
    val context = LocalContext.current
    return remember(context) {
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // A missing PowerManager is treated as power saving off.
        pm?.isPowerSaveMode ?: false
    }
}

/**
 * Whether the user has disabled system animations (Developer option "Animator duration scale = 0"),
 * the closest Android analogue to iOS's "Reduce Motion".
 */
@Composable
fun rememberSystemAnimationsDisabled(): Boolean {
    val context = LocalContext.current
    return remember(context) {
        // An unset value reads as 1f, so only an explicit 0 counts as disabled. It is read once
        // per context and later changes are not seen.
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        ) == 0f
    }
}

/**
 * The user's raw glass-quality *preference*. Null means "Auto"; a non-null value is a manual pin.
 */
@Composable
fun rememberGlassQualitySetting(): State<GlassQuality?> {
    val manual = LocalGlassQualityOverride.current
    // A new state object replaces the old one whenever the override changes.
    return remember(manual) { mutableStateOf(manual) }
}

package com.lantezo.app.ui.glass

import androidx.compose.ui.graphics.Color
import com.lantezo.app.ui.theme.Motion

/**
 * One moving blob in the ambient field.
 *
 * @param cx        center X as fraction of width
 * @param cy        center Y as fraction of height
 * @param radiusDp  radius in dp
 * @param color     blob tint
 * @param alpha     alpha of the blob
 * @param phase     starting phase offset
 * @param periodMs  one full drift cycle
 * @param driftXPct horizontal oscillation amplitude
 * @param driftYPct vertical oscillation amplitude
 * @param scalePct  amplitude of the size-breath motion
 */
data class BlobSpec(
    val cx: Float,
    val cy: Float,
    val radiusDp: Float,
    val color: Color,
    val alpha: Float,
    val phase: Float,
    val periodMs: Int,
    val driftXPct: Float = Motion.A8_DRIFT_X,
    val driftYPct: Float = Motion.A8_DRIFT_Y,
    val scalePct: Float = Motion.A8_SCALE,
)

/*
 * Draws a message's delivery status on a small Canvas. MessageStatusIcon picks a tint and one of
 * three private drawing helpers from the status. Every shape is placed as a fraction of the canvas
 * width and height, so it scales with the size parameter. A LaunchedEffect keyed on status replays
 * a short scale pulse, and that value feeds the Canvas scale modifier.
 */
package com.lantezo.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.lantezo.app.data.local.entity.MessageEntity
import com.lantezo.app.ui.theme.Motion

/**
 * Default edge length of the square canvas; callers may pass their own size.
 */
private val STATUS_ICON_SIZE = 14.dp

/**
 * Draws a per-message delivery state as a tiny vector icon. The status is a plain Int:
 * 0 = sending (clock), 1 = sent (single check), 2 = delivered and 3 = read (double check),
 * 4 = failed (exclamation mark).
 */
@Composable
fun MessageStatusIcon(
    status: Int,
    modifier: Modifier = Modifier,
    tint: Color = Color.Unspecified,
    size: Dp = STATUS_ICON_SIZE,
) {
    // Pops scale to 115% and back to 100% over ~220ms whenever the status changes.
    val punch = remember { Animatable(1f) }
    // The effect restarts on every status change and on first composition; snapTo resets a pulse
    // cut off mid-way so each run starts from 1.
    LaunchedEffect(status) {
        punch.snapTo(1f)
        punch.animateTo(Motion.A7_PUNCH_SCALE, tween(110))
        punch.animateTo(1f, tween(110))
    }
    // Unspecified means the caller gave no tint: read and failed get their own palette colors, and
    // every other status uses NORMAL.
    val effectiveTint =
        if (tint == Color.Unspecified) {
            when (status) {
                MessageEntity.STATUS_READ -> MessageStatusTint.READ
                MessageEntity.STATUS_FAILED -> MessageStatusTint.FAILED
                else -> MessageStatusTint.NORMAL
            }
        } else {
            tint
        }
    // Scale only transforms drawing, so layout keeps the given size and the pulse never pushes
    // neighbouring content.
    Canvas(modifier = modifier.size(size).scale(punch.value)) {
        when (status) {
            MessageEntity.STATUS_SENDING -> drawClock(this, effectiveTint)
            MessageEntity.STATUS_SENT -> drawChecks(this, effectiveTint, double = false)
            MessageEntity.STATUS_DELIVERED -> drawChecks(this, effectiveTint, double = true)
            // Delivered and read draw identical shapes; only the default tint tells them apart, so
            // a caller-supplied tint makes them look the same.
            MessageEntity.STATUS_READ -> drawChecks(this, effectiveTint, double = true)
            MessageEntity.STATUS_FAILED -> drawError(this, effectiveTint)
            else -> drawChecks(this, effectiveTint, double = false)
        }
    }
}

/**
 * The ring radius is 0.36 of the width with a 0.10-width stroke, so a 14dp canvas gives about 5dp
 * and 1.4dp; the hands reach 0.55 and 0.45 of the radius.
 */
private fun drawClock(scope: DrawScope, tint: Color) {
    val w = scope.size.width
    val h = scope.size.height
    val stroke = w * 0.10f
    val radius = w * 0.36f
    val center = Offset(w * 0.5f, h * 0.5f)
    scope.drawCircle(tint, radius = radius, center = center, style = Stroke(width = stroke))
    scope.drawLine(
        tint,
        start = center,
        end = Offset(center.x, center.y - radius * 0.55f),
        strokeWidth = stroke,
        cap = StrokeCap.Round,
    )
    scope.drawLine(
        tint,
        start = center,
        end = Offset(center.x + radius * 0.45f, center.y),
        strokeWidth = stroke,
        cap = StrokeCap.Round,
    )
}

/**
 * A single check sits further right to stay centred; the second check is shifted 0.32 of the width
 * and ends slightly higher at 0.28.
 */
private fun drawChecks(scope: DrawScope, tint: Color, double: Boolean) {
    val w = scope.size.width
    val h = scope.size.height
    val stroke = w * 0.09f

    val first =
        Path().apply {
            moveTo(w * (if (double) 0.10f else 0.24f), h * 0.52f)
            lineTo(w * (if (double) 0.30f else 0.44f), h * 0.72f)
            lineTo(w * (if (double) 0.60f else 0.78f), h * 0.30f)
        }
    scope.drawPath(first, tint, style = Stroke(width = stroke, cap = StrokeCap.Round))

    if (double) {
        val second =
            Path().apply {
                moveTo(w * 0.42f, h * 0.52f)
                lineTo(w * 0.62f, h * 0.72f)
                lineTo(w * 0.92f, h * 0.28f)
            }
        scope.drawPath(second, tint, style = Stroke(width = stroke, cap = StrokeCap.Round))
    }
}

/**
 * A 14dp canvas gives a 1.4dp bar from 0.16 to 0.58 of the height and a filled dot about 0.87dp in
 * radius.
 */
private fun drawError(scope: DrawScope, tint: Color) {
    val w = scope.size.width
    val h = scope.size.height
    val stroke = w * 0.10f
    val cx = w * 0.5f
    scope.drawLine(
        tint,
        start = Offset(cx, h * 0.16f),
        end = Offset(cx, h * 0.58f),
        strokeWidth = stroke,
        cap = StrokeCap.Round,
    )
    scope.drawCircle(
        tint,
        radius = stroke * 0.62f,
        center = Offset(cx, h * 0.80f),
    )
}

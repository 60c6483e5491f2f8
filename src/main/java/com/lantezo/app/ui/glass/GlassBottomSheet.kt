package com.lantezo.app.ui.glass

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.lantezo.app.ui.theme.Dimens
import com.lantezo.app.ui.theme.GlassTokens
import com.lantezo.app.ui.theme.LocalGlassIsDark
import com.lantezo.app.ui.theme.Motion
import kotlinx.coroutines.launch

/**
 * Glass bottom sheet that slides up from the bottom edge with a drag-to-
 * dismiss gesture, built on a [GlassCard]-backed surface.
 *
 * Open / close animation runs on a single [Animatable] between 0 (hidden)
 * and 1 (visible) that drives both the sheet translation and the scrim
 * alpha — the scrim fades while the sheet slides.
 *
 * Layout invariants:
 * - Sheet pins to the bottom of its parent via `Alignment.BottomCenter`.
 *   The caller is expected to put this inside a root `Box` alongside the
 *   content it's hovering above.
 * - Fixed 44dp blur sits on the sheet surface.
 * - Grabber pill at the top is a visual cue that the sheet can be pulled
 *   down to dismiss.
 * - [imePadding] ensures the sheet doesn't get crunched when the keyboard
 *   appears inside the content.
 *
 * Drag gesture:
 * - Vertical drag-down translates the column downwards via a separate
 *   [Animatable] offset; release past [Dimens.sheetDismissDistance] closes
 *   the sheet and calls [onDismiss], otherwise the offset springs back to 0
 *   with [Motion.springDefault].
 */
private val SHEET_BLUR = 44.dp
private val GRABBER_WIDTH = 36.dp
private val GRABBER_HEIGHT = 4.dp
private val GRABBER_COLOR = Color.Black.copy(alpha = 0.18f)

@Composable
fun GlassBottomSheet(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val isDark = LocalGlassIsDark.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()

    val slide = remember { Animatable(1f) }        // 0 = fully hidden, 1 = visible
    val dragOffsetPx = remember { Animatable(0f) } // extra downward drag

    // Drag deltas arrive in pixels, so the dp threshold is converted here; keying pointerInput on
    // it restarts the gesture detector if density changes.
    val dismissThresholdPx = with(density) { Dimens.sheetDismissDistance.toPx() }

    // The Animatable starts at 1, so it is snapped to hidden first; without the snap the sheet
    // would appear already open with no entrance slide. Keyed on Unit, this runs once per entry
    // into composition.
    LaunchedEffect(Unit) { slide.snapTo(0f); slide.animateTo(1f, tween(Motion.SHEET_EXPAND_MS)) }

    // Slides the sheet out, then notifies the caller.
    suspend fun closeAnimated() {
        // A later animateTo on this Animatable cancels this one, and a cancelled call never
        // reaches onDismiss, so overlapping close requests notify the caller once.
        slide.animateTo(0f, tween(Motion.SHEET_EXPAND_MS))
        // The caller is told only after the sheet has fully left the screen.
        onDismiss()
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .imePadding(),
    ) {
        // Scrim — tap to dismiss. Alpha fades in with the sheet slide.
        val scrimInteractionSource = remember { MutableInteractionSource() }
        // Scrim alpha is scaled by slide, so it is clear when hidden and at full token alpha when
        // open.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    GlassTokens.scrim(isDark).copy(
                        alpha = GlassTokens.scrim(isDark).alpha * slide.value,
                    ),
                )
                .clickable(
                    interactionSource = scrimInteractionSource,
                    indication = null,
                    onClick = { scope.launch { closeAnimated() } },
                ),
        )

        // Sheet surface — pinned to the bottom edge.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .graphicsLayer {
                    // Slide 0 pushes the sheet down by its own full height, so it sits just below
                    // the bottom edge; drag adds on top. Example: height 600px, slide 0.25, drag
                    // 40px gives 450 + 40 = 490px down.
                    translationY = (1f - slide.value) * size.height + dragOffsetPx.value
                }
                .pointerInput(dismissThresholdPx) {
                    detectVerticalDragGestures(
                        onDragEnd = {
                            scope.launch {
                                // Both values are in pixels; an offset exactly equal to the
                                // threshold still dismisses.
                                if (dragOffsetPx.value >= dismissThresholdPx) {
                                    closeAnimated()
                                } else {
                                    // Below the threshold the drag is discarded and the sheet
                                    // returns to rest.
                                    dragOffsetPx.animateTo(0f, Motion.springDefault)
                                }
                            }
                        },
                        onDragCancel = {
                            scope.launch {
                                // A cancelled drag always springs back and never dismisses,
                                // whatever the offset.
                                dragOffsetPx.animateTo(0f, Motion.springDefault)
                            }
                        },
                        onVerticalDrag = { change, dragAmount ->
                            change.consume()
                            scope.launch {
                                // Upward drags are clamped so the sheet never rises above its
                                // resting position. Example: offset 10px, drag -25px gives 0, not
                                // -15.
                                val next = (dragOffsetPx.value + dragAmount).coerceAtLeast(0f)
                                dragOffsetPx.snapTo(next)
                            }
                        },
                    )
                },
        ) {
            GlassCard(
                modifier = Modifier.fillMaxWidth(),
                level = GlassLevel.L3_CARD,
                cornerRadius = 0.dp,
                blur = SHEET_BLUR,
                fillAlpha = if (isDark) 0.16f else 0.8f,
                borderWidth = 0.dp,
                contentPadding = PaddingValues(0.dp),
                sizeToContent = true,
            ) {
                // Content column — includes grabber + caller's body. We apply
                // navigationBarsPadding at the end so the list doesn't sit
                // behind the system nav bar.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(
                            RoundedCornerShape(
                                topStart = Dimens.radiusSheet,
                                topEnd = Dimens.radiusSheet,
                                bottomStart = 0.dp,
                                bottomEnd = 0.dp,
                            ),
                        )
                        .navigationBarsPadding()
                        .padding(bottom = Dimens.spaceXXL),
                ) {
                    // Grabber pill.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = Dimens.spaceM),
                        contentAlignment = Alignment.Center,
                    ) {
                        Box(
                            modifier = Modifier
                                .size(width = GRABBER_WIDTH, height = GRABBER_HEIGHT)
                                .clip(RoundedCornerShape(GRABBER_HEIGHT / 2))
                                .background(GRABBER_COLOR),
                        )
                    }

                    // Caller content always sits below the grabber.
                    content()
                }
            }
        }
    }
}

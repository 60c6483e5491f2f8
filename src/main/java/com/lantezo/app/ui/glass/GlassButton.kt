/*
 * Draws the app's glass-styled buttons and the send icon animation. When `secondary` is set,
 * `GlassPrimaryButton` hands off to `GlassSecondaryButton`. The secondary, icon and pill buttons
 * each place their content in a `GlassCard` at level `L4_CONTROL` with capsule corners. The
 * primary button can show a trailing `MorphIcon`, which crossfades between an arrow, a spinner and
 * a check according to `SendButtonState`. The arrow and check are stroked `Canvas` paths whose
 * points are fractions of the icon size. `SendFlowEffect` runs on its own and calls back a fixed
 * time after the state becomes SUCCESS.
 */
package com.lantezo.app.ui.glass

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lantezo.app.ui.theme.Dimens
import com.lantezo.app.ui.theme.GlassTokens
import com.lantezo.app.ui.theme.LocalGlassIsDark
import com.lantezo.app.ui.theme.Motion
import com.lantezo.app.ui.theme.textPlaceholderColor
import com.lantezo.app.ui.theme.textPrimaryColor

import kotlinx.coroutines.delay

/**
 * 主 CTA：渐变胶囊 + 白字，渐变色与发送气泡同源。
 *
 * 按压缩放 0.92；禁用/加载时灰化。
 * [showMorphIcon] 可在按钮右侧挂一个与状态联动的发送动效图标。
 */
@Composable
fun GlassPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    showMorphIcon: Boolean = false,
    morphState: SendButtonState? = null,
    loading: Boolean = false,
    height: Dp = Dimens.buttonHeight,
    secondary: Boolean = false,
) {
    // The secondary style is the glass capsule of GlassSecondaryButton.
    if (secondary) return GlassSecondaryButton(text, onClick, modifier, enabled, height)
    // The dark flag picks the gradient, and `remember(isDark)` below rebuilds it only when the
    // theme flips.
    val isDark = LocalGlassIsDark.current
    val interactionSource = remember { MutableInteractionSource() }
    // `pressed` is read from the same interaction source that `clickable` uses below, so touches
    // on the capsule drive the scale animation.
    val pressed by interactionSource.collectIsPressedAsState()
    // Loading blocks taps even when `enabled` is true, because click handling, press scaling and
    // dimming all read this flag.
    val interactive = enabled && !loading
    // The scale only goes down to 0.92 while the button is pressed and interactive, so pressing a
    // disabled or loading button leaves it at full size.
    val scale by animateFloatAsState(
        targetValue = if (pressed && interactive) 0.92f else 1f,
        animationSpec = tween(Motion.DURATION_MICRO, easing = EaseOut),
        label = "primaryPress"
    )
    val gradient = remember(isDark) { GlassTokens.bubbleSentGradient(isDark) }
    // No key is needed here because the corner radius is a constant.
    val shape = remember { RoundedCornerShape(Dimens.radiusCapsule) }
    // 文字固定为白色
    val contentColor = Color.White
    // This alpha is applied to every gradient stop while the text stays opaque white; for example,
    // a disabled button shows the gradient at 0.40.
    val bgAlpha = if (interactive) 0.92f else 0.40f

    // The caller's modifier comes first. Scale is applied before clip and background, so the
    // clipped capsule shrinks as one piece. The ripple is disabled (`indication = null`), so the
    // scale is the only press feedback.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .scale(scale)
            .clip(shape)
            .background(
                Brush.horizontalGradient(
                    colors = gradient.map { it.copy(alpha = bgAlpha) }
                )
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = interactive,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Row(
            modifier = Modifier.padding(horizontal = Dimens.spaceXL),
            horizontalArrangement = Arrangement.spacedBy(Dimens.spaceS),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = text,
                color = contentColor,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
            )
            if (showMorphIcon) {
                // An explicit `morphState` wins. Without one, `loading` maps to LOADING and
                // anything else to IDLE, so SUCCESS appears only when the caller passes it.
                val st = morphState ?: (if (loading) SendButtonState.LOADING else SendButtonState.IDLE)
                MorphIcon(state = st, tint = contentColor)
            }
        }
    }
}

/**
 * 次级按钮：L4 玻璃胶囊，文字用主色。
 */
@Composable
fun GlassSecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    height: Dp = Dimens.buttonHeight
) {
    // 用 GlassCard(L4) 承载玻璃质感，外层 Box 决定宽高。
    Box(modifier = modifier.fillMaxWidth().height(height), contentAlignment = Alignment.Center) {
        // The inner Box repeats the width and height of the outer Box, so the card's content fills
        // the same capsule size as the outer Box.
        GlassCard(
            modifier = Modifier.fillMaxWidth(),
            level = GlassLevel.L4_CONTROL,
            cornerRadius = Dimens.radiusCapsule,
            enabled = enabled,
            onClick = onClick,
            sizeToContent = true
        ) {
            Box(
                modifier = Modifier.fillMaxWidth().height(height),
                contentAlignment = Alignment.Center
            ) {
                // A disabled button switches its text to the placeholder color.
                Text(
                    text = text,
                    color = if (enabled) textPrimaryColor() else textPlaceholderColor(),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}

/**
 * Round L4 glass touch target holding an icon; [contentDescription] labels it for accessibility.
 */
@Composable
fun GlassIconButton(
    onClick: () -> Unit,
    contentDescription: String,
    content: @Composable BoxScope.() -> Unit,
) {
    // The content description is set on the card itself, so the icon-only button still has an
    // accessibility label.
    GlassCard(
        modifier = Modifier.size(Dimens.touchTarget).semantics { this.contentDescription = contentDescription },
        level = GlassLevel.L4_CONTROL,
        cornerRadius = Dimens.radiusCapsule,
        onClick = onClick,
    ) {
        // The caller's content is centered inside the full touch-target square.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center, content = content)
    }
}

/**
 * Small L4 glass capsule that wraps its [content], e.g. a text action in a top bar.
 */
@Composable
fun GlassPillButton(
    onClick: () -> Unit,
    content: @Composable BoxScope.() -> Unit,
) {
    // This button takes no modifier; its size comes from the content plus the horizontal and
    // vertical padding.
    GlassCard(
        level = GlassLevel.L4_CONTROL,
        cornerRadius = Dimens.radiusCapsule,
        onClick = onClick,
        contentPadding = PaddingValues(horizontal = Dimens.spaceM, vertical = Dimens.spaceXS),
        sizeToContent = true,
        content = content,
    )
}

/**
 * 发送按钮的三态图标变形：不同的发送流程 -> 联动不同图标。
 */
@Composable
private fun MorphIcon(
    state: SendButtonState,
    tint: Color,
    size: Dp = Dimens.iconSize
) {
    // When the state changes, the old and new icons fade out and in over the same 300 ms, so they
    // overlap during the switch.
    AnimatedContent(
        targetState = state,
        transitionSpec = {
            fadeIn(animationSpec = tween(300)) togetherWith fadeOut(animationSpec = tween(300))
        },
        label = "morphIcon"
    ) { st ->
        Box(modifier = Modifier.size(size), contentAlignment = Alignment.Center) {
            when (st) {
                SendButtonState.IDLE -> ArrowUpIcon(tint = tint)
                SendButtonState.LOADING -> {
                    // The spinner uses the same size as the icon box, so the layout does not jump
                    // between states.
                    CircularProgressIndicator(
                        modifier = Modifier.size(size),
                        color = tint,
                        strokeWidth = 2.dp
                    )
                }
                SendButtonState.SUCCESS -> CheckIcon(tint = tint)
            }
        }
    }
}

/**
 * 进入 SUCCESS 状态 400ms 后回调 [onComplete]。
 */
@Composable
fun SendFlowEffect(
    state: SendButtonState,
    onComplete: () -> Unit
) {
    // The effect restarts each time `state` changes, which cancels a pending delay; if the state
    // leaves SUCCESS within 400 ms, `onComplete` is not called.
    LaunchedEffect(state) {
        if (state == SendButtonState.SUCCESS) {
            delay(400L)
            onComplete()
        }
    }
}

/**
 * Defaults to the same `Dimens.iconSize` as the box in `MorphIcon`.
 */
@Composable
private fun ArrowUpIcon(tint: Color, size: Dp = Dimens.iconSize) {
    Canvas(modifier = Modifier.size(size)) {
        drawArrowUp(tint)
    }
}

@Composable
private fun CheckIcon(tint: Color, size: Dp = Dimens.iconSize) {
    Canvas(modifier = Modifier.size(size)) {
        drawCheck(tint)
    }
}

/**
 * All points are fractions of the canvas. For a 24 px canvas, the stroke is 2.4 px, the shaft runs
 * from (12, 5.28) down to (12, 19.2), and the head runs (6, 11.28) → (12, 5.28) → (18, 11.28).
 */
private fun DrawScope.drawArrowUp(tint: Color) {
    val w = this.size.width
    val h = this.size.height
    val stroke = w * 0.10f
    // 箭杆
    val path = Path().apply {
        moveTo(w * 0.50f, h * 0.22f)
        lineTo(w * 0.50f, h * 0.80f)
        // 箭头
        moveTo(w * 0.25f, h * 0.47f)
        lineTo(w * 0.50f, h * 0.22f)
        lineTo(w * 0.75f, h * 0.47f)
    }
    // The stroke width scales with the canvas width, and round caps soften the line ends.
    drawPath(path, color = tint, style = Stroke(width = stroke, cap = StrokeCap.Round))
}

/**
 * For a 24 px canvas, the stroke is 2.64 px, slightly thicker than the arrow, and the check runs
 * (5.28, 12.48) → (10.08, 17.28) → (19.2, 7.2).
 */
private fun DrawScope.drawCheck(tint: Color) {
    val w = this.size.width
    val h = this.size.height
    val stroke = w * 0.11f
    val path = Path().apply {
        moveTo(w * 0.22f, h * 0.52f)
        lineTo(w * 0.42f, h * 0.72f)
        lineTo(w * 0.80f, h * 0.30f)
    }
    drawPath(path, color = tint, style = Stroke(width = stroke, cap = StrokeCap.Round))
}

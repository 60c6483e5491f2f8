/*
 * Draws chat message bubbles in Compose. GlassBubble remembers a corner shape for each side and
 * drives a single enter progress value from 0 to 1. A graphics layer turns that value into offset,
 * scale and alpha. The sent side paints a gradient with a shadow, while the received side puts its
 * content in a GlassCard clipped to the tail shape. GlassSystemBubble centers a capsule GlassCard
 * holding secondary-colored text, and both composables read LocalGlassIsDark to choose
 * theme-dependent fills.
 */
package com.lantezo.app.ui.glass

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lantezo.app.ui.theme.Dimens
import com.lantezo.app.ui.theme.GlassTokens
import com.lantezo.app.ui.theme.LocalGlassIsDark
import com.lantezo.app.ui.theme.Motion
import com.lantezo.app.ui.theme.textSecondaryColor
import kotlinx.coroutines.delay

/**
 * Message bubble.
 *
 *  - isSelf = true  → anchored at the end; translucent gradient fill with shadow
 *  - isSelf = false → anchored at the start; glass card
 *
 * Enter animation: translateY 16→0 + scale 0.92→1 + alpha 0.35→1, driven by a spring.
 * tailCorner gives the bottom corner on the anchor side the tail radius.
 */
@Composable
fun GlassBubble(
    isSelf: Boolean,
    content: @Composable BoxScope.() -> Unit,
    modifier: Modifier = Modifier,
    tailCorner: Boolean = true,
    showEnterAnimation: Boolean = true,
    staggerIndex: Int = 0,
    maxWidthFraction: Float = Dimens.BubbleMaxWidthFraction,
) {
    val isDark = LocalGlassIsDark.current
    val cfg = LocalConfiguration.current
    // The width cap is a fraction of the current screen width, so it changes with rotation; for
    // example, a 400dp screen with a fraction of 0.75 gives a 300dp maximum.
    val maxW = (cfg.screenWidthDp * maxWidthFraction).dp
    // Keyed on isSelf and tailCorner so the shape object is rebuilt only when one of them changes,
    // not on every animation frame.
    val shape: Shape = remember(isSelf, tailCorner) {
        if (isSelf) {
            // The corner order is topStart, topEnd, bottomEnd, bottomStart, so a sent bubble gets
            // the tail radius at bottomEnd.
            RoundedCornerShape(
                Dimens.radiusBubble, Dimens.radiusBubble,
                if (tailCorner) Dimens.radiusBubbleTail else Dimens.radiusBubble, Dimens.radiusBubble
            )
        } else {
            // A received bubble gets the tail radius at bottomStart, the corner on the start side
            // where it is anchored.
            RoundedCornerShape(
                Dimens.radiusBubble, Dimens.radiusBubble, Dimens.radiusBubble,
                if (tailCorner) Dimens.radiusBubbleTail else Dimens.radiusBubble
            )
        }
    }

    // Enter animation: mount driven by A1 — use scale + translate + alpha in one animateTo.
    val enter = remember { Animatable(if (showEnterAnimation) 0f else 1f) }
    // The effect restarts whenever either key changes. With animation on, a restart snaps progress
    // back to 0 and replays the entrance.
    LaunchedEffect(showEnterAnimation, staggerIndex) {
        if (!showEnterAnimation) {
            // The remembered initial value is used only on first composition, so this snap covers
            // the case where animation is turned off after the bubble has mounted.
            enter.snapTo(1f)
        } else {
            enter.snapTo(0f)
            // Stagger delays the start by 30ms per index.
            delay(staggerIndex * Motion.A1_BUBBLE_STAGGER_MS.toLong())
            // With an index of 0 there is no delay. Each higher index waits one more stagger step
            // before the spring starts.
            enter.animateTo(1f, Motion.A1_BUBBLE_SPRING)
        }
    }
    // Reading the Animatable value here recomposes this bubble on every animation frame, and the
    // graphicsLayer block uses the captured value.
    val p = enter.value
    val modifierWithAnim = Modifier
        .graphicsLayer {
            // translateY = 16 * (1 - p)
            translationY = (1f - p) * Motion.A1_BUBBLE_OFFSET_Y_DP.dp.toPx()
            // scale = 0.92 → 1.0
            scaleX = Motion.A1_BUBBLE_SCALE_FROM + p * (1f - Motion.A1_BUBBLE_SCALE_FROM)
            // Both axes share one formula. With a start scale of 0.92, p = 0.5 gives 0.96.
            scaleY = Motion.A1_BUBBLE_SCALE_FROM + p * (1f - Motion.A1_BUBBLE_SCALE_FROM)
            // alpha follows progress, never below 0.35
            alpha = p.coerceIn(0.35f, 1f)
        }
        .widthIn(max = maxW)

    // The outer box fills the row, and the larger padding on the side opposite the anchor keeps
    // the bubble away from that edge.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(
                start = if (isSelf) Dimens.spaceHuge else Dimens.spaceM,
                end = if (isSelf) Dimens.spaceM else Dimens.spaceHuge,
                top = Dimens.spaceXS,
                bottom = Dimens.spaceXS,
            ),
        contentAlignment = if (isSelf) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        // In the received case the GlassCard is given a corner radius of 0, so this outer clip
        // alone gives it the tail shape.
        Box(
            // The sent bubble is not clipped here, so its shadow shows outside the shape; its own
            // shadow layer clips the content to the shape.
            modifier = if (isSelf) modifierWithAnim else modifierWithAnim.clip(shape),
            contentAlignment = Alignment.TopStart,
        ) {
            if (isSelf) {
                // Sent style: translucent gradient (alpha 0.92) with shadow.
                val gradient = GlassTokens.bubbleSentGradient(isDark)
                    .map { it.copy(alpha = 0.92f) }
                // The shadow comes before the background in the chain, so it is drawn around the
                // gradient-filled shape; the padding goes inside the fill.
                Box(
                    modifier = Modifier
                        .shadow(
                            elevation = GlassTokens.elevationFor(GlassLevel.BUBBLE_SENT),
                            shape = shape,
                            ambientColor = GlassTokens.bubbleSentShadow,
                            spotColor = GlassTokens.bubbleSentShadow,
                        )
                        .background(
                            brush = Brush.horizontalGradient(gradient),
                            shape = shape,
                        )
                        .padding(horizontal = Dimens.bubblePaddingH, vertical = Dimens.bubblePaddingV)
                ) { content() }
            } else {
                // Received-message style: BUBBLE_RECEIVED glass card.
                GlassCard(
                    modifier = Modifier.fillMaxWidth(),
                    level = GlassLevel.BUBBLE_RECEIVED,
                    blur = GlassTokens.blurFor(GlassLevel.BUBBLE_RECEIVED),
                    cornerRadius = 0.dp,
                    fillAlpha = GlassTokens.fillAlphaFor(GlassLevel.BUBBLE_RECEIVED, isDark),
                    elevation = GlassTokens.elevationFor(GlassLevel.BUBBLE_RECEIVED),
                    contentPadding = PaddingValues(horizontal = Dimens.bubblePaddingH, vertical = Dimens.bubblePaddingV),
                    sizeToContent = true,
                ) { content() }
            }
        }
    }
}

/**
 * System-message bubble (centered capsule with secondary text).
 */
@Composable
fun GlassSystemBubble(text: String, modifier: Modifier = Modifier) {
    // Only this value picks the fill alpha below: 0.08 in dark mode and 0.42 in light mode, with
    // no token lookup.
    val isDark = LocalGlassIsDark.current
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // Uses the L4_CONTROL blur with zero elevation and capsule corners. sizeToContent keeps
        // the capsule as wide as the text instead of the full row.
        GlassCard(
            level = GlassLevel.L4_CONTROL,
            blur = GlassTokens.blurFor(GlassLevel.L4_CONTROL),
            cornerRadius = Dimens.radiusCapsule,
            fillAlpha = if (isDark) 0.08f else 0.42f,
            elevation = 0.dp,
            sizeToContent = true,
            contentPadding = PaddingValues(horizontal = Dimens.spaceM, vertical = Dimens.spaceXS),
        ) {
            // Centered alignment matters only when the text wraps onto several lines inside the
            // capsule.
            Text(
                text = text,
                fontSize = 13.sp,
                color = textSecondaryColor(),
                textAlign = TextAlign.Center,
            )
        }
    }
}

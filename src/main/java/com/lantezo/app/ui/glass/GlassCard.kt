package com.lantezo.app.ui.glass

import android.os.Build
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.lantezo.app.ui.theme.GlassTokens
import com.lantezo.app.ui.theme.LocalGlassIsDark
import com.lantezo.app.ui.theme.Motion

/**
 * Compared against Build.VERSION.SDK_INT; below this the backdrop is always the fake one.
 */
private const val BLUR_MIN_SDK = Build.VERSION_CODES.S
/**
 * Duration of the tween in both directions, into and out of the pressed scale.
 */
private const val PRESS_MS = Motion.DURATION_MICRO

// Scale applied while the card is pressed.
private const val PRESS_SCALE = 0.97f

// Press-state fill lift: added on top of spec.fillAlpha while pressed, clamped to 1.
private const val PRESS_FILL_DELTA = 0.08f

/**
 * The workhorse glass container.
 *
 * Rendering: a blur layer over the blob field when blur is active on API 31+; otherwise a
 * fake glass backdrop built from the same blobs and noise (see [drawFakeGlassBackdrop]);
 * then tint fill and edge decor.
 *
 * [modifier] is applied to the root BEFORE internal sizing; [content] is clipped + padded.
 * When [onClick] is provided and [enabled] is true, the card is clickable and follows the
 * pressed-state animation.
 */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    level: GlassLevel = GlassLevel.L3_CARD,
    blur: Dp = GlassTokens.blurFor(level),
    cornerRadius: Dp = GlassTokens.radiusFor(level),
    fillAlpha: Float = GlassTokens.fillAlphaFor(level, isDark = LocalGlassIsDark.current),
    borderGradient: List<Color>? = null,
    elevation: Dp = GlassTokens.elevationFor(level),
    saturation: Float = GlassTokens.saturationFor(level),
    borderWidth: Dp = GlassTokens.borderWidthFor(level),
    pressed: Boolean = false,
    enabled: Boolean = true,
    onClick: (() -> Unit)? = null,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    /**
     * When true the card does NOT apply `Modifier.matchParentSize()` to its content layer,
     * so it sizes to whatever the host measures.
     */
    sizeToContent: Boolean = false,
    content: @Composable BoxScope.() -> Unit,
) {
    val quality = LocalGlassQuality.current
    val blobs = LocalGlassBlobs.current
    val isDark = LocalGlassIsDark.current

    // User-supplied geometry and tint parameters override the level's spec.
    val spec = remember(level, isDark, blur, cornerRadius, fillAlpha, borderGradient, elevation, saturation, borderWidth) {
        // The level spec is looked up twice so that a null borderGradient keeps the level's own
        // border colors. Fill color and noise alpha always come from the level spec.
        GlassTokens.specFor(level, isDark).copy(
            cornerRadius = cornerRadius,
            blurRadius = blur,
            fillAlpha = fillAlpha,
            saturation = saturation,
            elevation = elevation,
            borderColors = borderGradient ?: GlassTokens.specFor(level, isDark).borderColors,
            borderWidth = borderWidth,
        )
    }

    // OFF → no blur.
    // BALANCED → lighter blur: half the configured radius.
    // HIGH → the configured radius as-is.
    val effectiveBlur: Dp = when (quality) {
        GlassQuality.OFF -> 0.dp
        GlassQuality.HIGH -> blur
        // For example, a 24dp radius draws at 12dp.
        GlassQuality.BALANCED -> blur * 0.5f
    }

    // This one shape is shared by the root clip, the blur layer and the edge decor, so all three
    // follow the same corners.
    val shape = remember(cornerRadius) { RoundedCornerShape(cornerRadius) }
    val noise = rememberGlassNoise()
    val density = LocalDensity.current
    // The view reports a width and height of 0 until it has been laid out.
    val view = LocalView.current

    // Viewport size taken from the host view, floored at 1px per side.
    val viewportSize = Size(
        view.width.toFloat().coerceAtLeast(1f),
        view.height.toFloat().coerceAtLeast(1f),
    )

    // This card's bounds in root coordinates, used to offset the blob field so it matches
    // what lies behind the card. Starts at Rect.Zero until the first layout pass.
    val cardBounds = remember { mutableStateOf(Rect.Zero) }

    // Pressed when either the caller says so or the card itself is being pressed.
    val interaction = remember { MutableInteractionSource() }
    val interactionPressed by interaction.collectIsPressedAsState()
    // An externally forced press and a real touch give the same visual result.
    val effectivePressed = pressed || interactionPressed

    // Press animation.
    val pressScale by animateFloatAsState(
        targetValue = if (effectivePressed) PRESS_SCALE else 1f,
        animationSpec = tween(
            durationMillis = PRESS_MS,
            easing = FastOutSlowInEasing,
        ),
        label = "glassPress",
    )

    // This is converted after quality scaling, so at density 2.5 a BALANCED 12dp blur becomes
    // 30px.
    val blurRadiusPx = with(density) { effectiveBlur.toPx() }
    val cornerRadiusPx = with(density) { cornerRadius.toPx() }

    // rememberUpdatedState so the click lambda always invokes the latest onClick.
    val currentOnClick by rememberUpdatedState(onClick)

    // Root chain: press scale, bounds capture, clip, and an optional clickable without
    // indication.
    val rootModifier = modifier
        .scale(pressScale)
        .onGloballyPositioned { coords -> cardBounds.value = coords.boundsInRoot() }
        .clip(shape)
        .then(
            if (onClick != null && enabled) {
                // There is no ripple; the shared interaction source drives the press scale and
                // fill lift instead.
                Modifier.clickable(interactionSource = interaction, indication = null) {
                    // The latest onClick is read at click time, but whether the clickable exists
                    // at all depends on onClick at composition.
                    currentOnClick?.invoke()
                }
            } else {
                Modifier
            }
        )

    // Children draw in order: backdrop, then tint, then edge decor and content. The root clip
    // bounds all of them to the shape.
    Box(modifier = rootModifier) {
        // Backdrop layer: the blur layer is active only when blur is non-zero. With blur on
        // API 31+ the blob field is drawn offset by this card's root position; otherwise a
        // fake glass backdrop is built from the blobs and noise (see [drawFakeGlassBackdrop]).
        Box(
            modifier = Modifier.matchParentSize()
                .glassBlurLayer(blurRadiusPx, spec.saturation, shape, effectiveBlur > 0.dp)
                .drawBehind {
                    // The real blur path needs both a non-zero effective blur and API 31 or later;
                    // OFF quality or an older device always falls through to the fake backdrop.
                    if (effectiveBlur > 0.dp && Build.VERSION.SDK_INT >= BLUR_MIN_SDK) {
                        // The blob field is shifted by the card's root top-left so the blobs line
                        // up with what lies behind the card. That position is captured after the
                        // press scale, so it moves slightly while pressed, and it is the origin
                        // until the first layout pass.
                        drawBlobField(
                            blobs,
                            GlassTokens.detailDots(isDark),
                            cardBounds.value.topLeft,
                            isDark,
                            viewportSize,
                            density.density,
                        )
                    } else {
                        // Before the first layout this is the root origin, since the bounds start
                        // at Rect.Zero.
                        val cardCenter = cardBounds.value.center
                        // The viewport is truncated to whole pixels for the screen-relative
                        // conversion.
                        val viewport = IntSize(
                            viewportSize.width.toInt().coerceAtLeast(1),
                            viewportSize.height.toInt().coerceAtLeast(1),
                        )
                        drawFakeGlassBackdrop(
                            fakeBackdropColors(
                                blobs = blobs,
                                cardCenter = pxToScreenRelative(cardCenter, viewport),
                                baseTop = GlassTokens.bgTop(isDark),
                                baseBottom = GlassTokens.bgBottom(isDark),
                                isDark = isDark,
                            ),
                            noise,
                            spec.noiseAlpha,
                            cornerRadiusPx,
                        )
                    }
                }
        )

        // Tint fill, lifted by PRESS_FILL_DELTA while pressed and clamped to 1.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    spec.fillColor.copy(
                        alpha = (spec.fillAlpha + if (effectivePressed) PRESS_FILL_DELTA else 0f)
                            .coerceIn(0f, 1f)
                    )
                )
        )

        // Edge decor and content. Fills the parent unless [sizeToContent] is set; the
        // padding is applied after the decor.
        Box(
            modifier = Modifier
                .then(if (sizeToContent) Modifier else Modifier.matchParentSize())
                .glassEdgeDecor(
                    spec = spec,
                    shape = shape,
                    pressed = effectivePressed,
                )
                .padding(contentPadding)
        ) {
            content()
        }
    }
}

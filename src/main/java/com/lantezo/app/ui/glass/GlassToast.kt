/*
 * Shows a short message bubble near the top of the screen, driven by a GlassToastState. When
 * state.message is non-null, the host slides and fades a GlassCard in. When it becomes null, the
 * card animates out. A LaunchedEffect keyed on token and message waits the hold time and then
 * calls hide. Because show always bumps token, repeating the same text still restarts the
 * countdown.
 */
package com.lantezo.app.ui.glass

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lantezo.app.ui.theme.Dimens
import com.lantezo.app.ui.theme.GlassTokens
import com.lantezo.app.ui.theme.LocalGlassIsDark
import com.lantezo.app.ui.theme.Motion
import com.lantezo.app.ui.theme.textPrimaryColor
import kotlinx.coroutines.delay

/**
 * Used only in the light theme; the dark theme takes the L3_CARD alpha from GlassTokens instead.
 */
private const val TOAST_FILL_LIGHT = 0.70f
private val TOAST_BLUR = 32.dp

/**
 * 液态水滴风提示容器。只做位置占位（居中偏上）与进场/退场动效，
 * 气泡外观由 [GlassCard] 渲染。
 */
@Composable
fun GlassToastHost(
    state: GlassToastState,
    modifier: Modifier = Modifier,
) {
    val cfg = LocalConfiguration.current
    // 位置：屏幕高度约 25% 处（气泡顶部悬在该高度）
    val topOffset = (cfg.screenHeightDp * Dimens.ToastTopFraction).dp

    // The full-size Box lets the bubble be centred horizontally however small the host's own slot
    // would be.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The slide lambdas offset by minus half the bubble's height, so a 60 px bubble enters
        // from 30 px above its resting place and leaves the same way.
        AnimatedVisibility(
            visible = state.message != null,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = topOffset),
            // 水滴下落：从上方略偏移 + 透明滑入到目标位置
            enter = slideInVertically(animationSpec = tween(Motion.TOAST_ENTER_MS)) { -it / 2 } +
                fadeIn(animationSpec = tween(Motion.TOAST_ENTER_MS)),
            exit = slideOutVertically(animationSpec = tween(Motion.TOAST_EXIT_MS)) { -it / 2 } +
                fadeOut(animationSpec = tween(Motion.TOAST_EXIT_MS)),
        ) {
            // The exit animation keeps rendering this content after message is already null, so
            // the text falls back to an empty string.
            val text = state.message ?: ""
            GlassCard(
                level = GlassLevel.L3_CARD,
                blur = TOAST_BLUR,
                cornerRadius = Dimens.radiusToast,
                fillAlpha = if (LocalGlassIsDark.current) GlassTokens.fillAlphaFor(GlassLevel.L3_CARD, true) else TOAST_FILL_LIGHT,
                contentPadding = PaddingValues(
                    horizontal = Dimens.spaceXL,
                    vertical = Dimens.spaceM,
                ),
                sizeToContent = true,
            ) {
                Text(
                    text = text,
                    modifier = Modifier.fillMaxWidth(),
                    color = textPrimaryColor(),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }

    // 自动消隐：每次 show（token 增）重置 ~1.8s 计时
    LaunchedEffect(state.token, state.message) {
        // Calling hide also restarts this effect with a null message, and this guard makes that
        // run do nothing.
        if (state.message != null) {
            // A new show changes the keys, which cancels this delay, so an older timer never hides
            // a newer message.
            delay(Motion.TOAST_HOLD_MS)
            state.hide()
        }
    }
}

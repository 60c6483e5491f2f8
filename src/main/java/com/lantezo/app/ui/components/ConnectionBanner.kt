/*
 * Shows a full-width status strip for the WebSocket connection state. ConnectionBanner decides
 * visibility from the WsState, and resolveBannerText maps the same state to a label and a
 * clickable flag. Those two values drive the background color and whether taps reach onRetry, so
 * both functions must agree on which states exist.
 */
package com.lantezo.app.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

import com.lantezo.app.R
import com.lantezo.app.data.remote.ws.WsState
import com.lantezo.app.ui.theme.statusError
import com.lantezo.app.ui.theme.statusWarning
import com.lantezo.app.ui.theme.Dimens

/**
 * Duration in milliseconds for the fade part of both the enter and exit transitions, which runs
 * alongside the vertical expand or shrink.
 */
private const val BANNER_FADE_MS = 200
// Banner foreground uses pure white.
private val INNER_TEXT_COLOR = Color.White

/**
 * Non-dismissable connection banner, hidden when idle.
 *
 * Visibility:
 *   Connecting | Reconnecting  → visible, non-interactive
 *   Disconnected               → visible, retryable (tap → [onRetry])
 *   anything else              → hidden via AnimatedVisibility
 *
 * The banner row itself is the tap target; it only reacts when the
 * resolved text is marked clickable (Disconnected state).
 *
 * Animation: expandVertically / shrinkVertically with a duration taken
 * from the banner height value, plus a 200 ms fadeIn/fadeOut.
 */
@Composable
fun ConnectionBanner(
    state: WsState,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only these three states show the banner; any other WsState subtype hides it.
    val visible = state is WsState.Connecting ||
        state is WsState.Reconnecting ||
        state is WsState.Disconnected

    // The content keeps composing during the exit animation, so it can receive a state for which
    // visible is already false.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = expandVertically(
            animationSpec = tween(Dimens.connectionBannerHeight.value.toInt()),
        ) + fadeIn(animationSpec = tween(BANNER_FADE_MS)),
        exit = shrinkVertically(
            animationSpec = tween(Dimens.connectionBannerHeight.value.toInt()),
        ) + fadeOut(animationSpec = tween(BANNER_FADE_MS)),
    ) {
        // Text and clickability come from one call, so the label and the tap behaviour always
        // match for a given state.
        val (text, clickable) = resolveBannerText(state)
        // Disconnected is the only state that gets the error color; Connecting and Reconnecting
        // share the warning color.
        val bgColor = if (state is WsState.Disconnected) statusError else statusWarning
        // Remembered so the same source survives recomposition; with indication set to null, taps
        // draw no ripple.
        val interaction = remember { MutableInteractionSource() }
        // Keyed on clickable and onRetry so that a new callback from the caller is picked up
        // instead of a stale one.
        val onClick = remember(clickable, onRetry) {
            { if (clickable) onRetry() }
        }

        // enabled mirrors clickable, so taps are ignored outside Disconnected even before onClick
        // checks the flag.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(Dimens.connectionBannerHeight)
                .background(color = bgColor)
                .clickable(
                    interactionSource = interaction,
                    indication = null,
                    enabled = clickable,
                    onClick = onClick,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
            ) {
                // A single line with an ellipsis keeps long translations inside the fixed banner
                // height.
                Text(
                    text = text,
                    color = INNER_TEXT_COLOR,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    modifier = Modifier.padding(horizontal = Dimens.spaceM),
                )
            }
        }
    }
}

/**
 * Must be composable because stringResource reads resources from the composition. For Reconnecting
 * with attempt 3, the number 3 is passed as the format argument of the string.
 */
@Composable
private fun resolveBannerText(state: WsState): Pair<String, Boolean> = when (state) {
    is WsState.Connecting ->
        stringResource(R.string.net_connecting) to false
    is WsState.Reconnecting ->
        stringResource(R.string.net_reconnecting_attempt, state.attempt) to false
    is WsState.Disconnected ->
        stringResource(R.string.net_disconnected_retry) to true
    else -> "" to false
}

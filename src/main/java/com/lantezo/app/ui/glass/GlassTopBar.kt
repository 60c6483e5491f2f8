package com.lantezo.app.ui.glass

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lantezo.app.ui.theme.Dimens
import com.lantezo.app.ui.theme.GlassTokens
import com.lantezo.app.ui.theme.LocalGlassIsDark
import com.lantezo.app.ui.theme.textPrimaryColor

/** Frosted opacity (alpha of the frost wash) — a touch denser in light theme for contrast. */
private const val TOPBAR_FILL_DARK = 0.12f
/**
 * Passed as fillAlpha in place of the L2 level's own fill alpha.
 */
private const val TOPBAR_FILL_LIGHT = 0.62f

/**
 * Blur radius for the frost behind the bar.
 */
private val TopBarBlur = 36.dp

/** Top-bar gradient peak alpha — how opaque the fade is just below the bar. */
private const val FADE_TOP_ALPHA = 0.85f

/**
 * Floating frosted top bar + bottom fade.
 *
 * Layout: `[navigation][title flex-1][actions]` over a fixed-height floating L2 frost card,
 * with a vertical gradient fade beneath so scrolled content dissolves. Place a
 * [GlassTopBarSpacer] above the content so it isn't hidden behind the bar.
 *
 * @param title shown in the bar, ellipsized when too long.
 * @param navigationIcon content placed in the leading touch-target slot (typically a back / close icon).
 * @param actions trailing content in the trailing slot.
 */
@Composable
fun GlassTopBar(
    title: String,
    modifier: Modifier = Modifier,
    navigationIcon: (@Composable () -> Unit)? = null,
    actions: (@Composable RowScope.() -> Unit)? = null,
) {
    // Read once so the frost fill and the fade colour always follow the same theme.
    val isDark = LocalGlassIsDark.current
    val textColor = textPrimaryColor()
    // The fade starts where the card ends, so the Box is as tall as GlassTopBarSpacer. Status-bar
    // padding here shifts both card and fade below the inset.
    Box(
        modifier = modifier
            .fillMaxWidth()
            // Clear the status bar so the bar sits below the clock / cutout.
            .statusBarsPadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The floating frost card.
        GlassCard(
            modifier = Modifier
                .fillMaxWidth()
                .height(Dimens.topBarHeight),
            level = GlassLevel.L2_CONTAINER,
            blur = TopBarBlur,
            cornerRadius = 0.dp,
            fillAlpha = if (isDark) TOPBAR_FILL_DARK else TOPBAR_FILL_LIGHT,
            elevation = 0.dp,
        ) {
            // The leading slot keeps its touch-target size even when navigationIcon is null, so
            // the title starts at the same x on every screen. The title takes the leftover width
            // through weight(1f), so the actions keep their natural width and a long title is
            // ellipsized instead of pushing them out.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Dimens.spaceS),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Leading slot — touch-target sized.
                Box(
                    modifier = Modifier.size(Dimens.touchTarget),
                    contentAlignment = Alignment.Center,
                ) { navigationIcon?.invoke() }

                // Flex title.
                Text(
                    text = title,
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = Dimens.spaceS),
                    color = textColor,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )

                // Trailing actions slot.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Dimens.spaceXS),
                ) { actions?.invoke(this) }
            }
        }

        // Bottom fade — kills scrolled content under the bar.
        Box(
            modifier = Modifier
                .padding(top = Dimens.topBarHeight)
                .fillMaxWidth()
                .height(Dimens.topBarFadeHeight)
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            GlassTokens.bgTop(isDark).copy(alpha = FADE_TOP_ALPHA),
                            Color.Transparent,
                        )
                    )
                ),
        )
    }
}

/**
 * Vertical spacer matching the [GlassTopBar] footprint (status bar + bar + fade), for laying out
 * the content column.
 */
@Composable
fun GlassTopBarSpacer(modifier: Modifier = Modifier) {
    // Total height is the status-bar inset plus topBarHeight plus topBarFadeHeight, since
    // statusBarsPadding adds on top of the fixed height.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .height(Dimens.topBarHeight + Dimens.topBarFadeHeight),
    )
}

/*
 * Holds fixed UI dimension values in one stateless object, each a plain val or compile-time const
 * that callers read directly, with no shared state or call order.
 */
package com.lantezo.app.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Spacing, size, radius and gesture tokens shared across the UI.
 */
object Dimens {

    /**
     * Spacing values rise with each step from spaceXXS to spaceHuge, 2dp up to 24dp.
     */
    val spaceXXS: Dp  = 2.dp
    val spaceXS:  Dp  = 4.dp
    val spaceS:   Dp  = 8.dp
    val spaceM:   Dp  = 12.dp
    /**
     * The scale is not evenly stepped. spaceL is only 2dp above spaceM.
     */
    val spaceL:   Dp  = 14.dp
    val spaceXL:  Dp  = 16.dp
    val spaceXXL: Dp  = 20.dp
    val spaceHuge: Dp = 24.dp

    val topBarHeight: Dp = 56.dp
    val topBarFadeHeight: Dp = 16.dp
    val bottomBarHeight: Dp = 64.dp
    val buttonHeight: Dp = 52.dp
    val inputHeight: Dp = 48.dp
    /**
     * The focused input is 8dp taller than the resting inputHeight, 56dp against 48dp.
     */
    val InputHeightFocused: Dp = 56.dp
    val ChatInputBarHeight: Dp = 56.dp
    val connectionBannerHeight: Dp = 32.dp
    val touchTarget: Dp = 48.dp
    val iconSize: Dp = 24.dp
    val splashLogoSize: Dp = 88.dp

    /** Large enough to round any control into a pill. */
    val radiusCapsule: Dp = 999.dp
    val RadiusContainer: Dp = 32.dp
    val radiusCard: Dp = 24.dp
    val radiusControl: Dp = 16.dp
    val radiusDialog: Dp = 28.dp
    val radiusSheet: Dp = 28.dp
    val radiusToast: Dp = 20.dp
    val radiusBubble: Dp = 20.dp
    val radiusBubbleTail: Dp = 6.dp

    val BorderThin: Dp = 1.dp
    /**
     * Fractional widths such as 1.2dp are valid because Double.dp accepts non-integer values.
     */
    val BorderRegular: Dp = 1.2.dp
    val BorderThick: Dp = 1.5.dp

    val highlightArcHeight: Dp = 1.5.dp
    val highlightArcInset: Dp = 1.5.dp
    val specularWidth: Dp = 1.dp
    val innerShadowHeight: Dp = 2.dp

    val ConversationRowHeight: Dp = 72.dp
    val ContactRowHeight: Dp = 64.dp
    val avatarConversation: Dp = 52.dp
    val AvatarContact: Dp = 44.dp
    val avatarGroupMember: Dp = 56.dp
    val AvatarGroupHeader: Dp = 72.dp
    val avatarProfile: Dp = 80.dp
    val AvatarSmall: Dp = 32.dp
    val avatarBorder: Dp = 1.dp
    val onlineDotSize: Dp = 10.dp

    val bubblePaddingH: Dp = 14.dp
    val bubblePaddingV: Dp = 10.dp

    /**
     * A plain Int of milliseconds, not a Dp, so const is allowed.
     */
    const val MessageStaggerMs = 30
    /**
     * A fraction, not a Dp: applied to a 400dp width it gives 288dp.
     */
    const val BubbleMaxWidthFraction = 0.72f
    val pullToRefreshThreshold = 72.dp
    /**
     * This is 16dp smaller than pullToRefreshThreshold.
     */
    val pullToRefreshHold = 56.dp

    val RecordCancelDistance = 60.dp
    val sheetDismissDistance = 120.dp
    /**
     * A fraction, not a Dp: applied to 800dp it gives 200dp.
     */
    const val ToastTopFraction = 0.25f

    /**
     * Ten bars with gaps between them span 10×3 + 9×2 = 48dp.
     */
    val WaveBarWidth = 3.dp
    val WaveBarGap = 2.dp
    val WaveBarRadius = 1.5.dp

}

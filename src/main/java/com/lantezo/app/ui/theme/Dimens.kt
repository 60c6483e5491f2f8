package com.lantezo.app.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Spacing, size, radius and gesture tokens shared across the UI.
 */
object Dimens {

    val SpaceXXS: Dp  = 2.dp
    val SpaceXS:  Dp  = 4.dp
    val SpaceS:   Dp  = 8.dp
    val SpaceM:   Dp  = 12.dp
    /**
     * The scale is not evenly stepped. SpaceL is only 2dp above SpaceM.
     */
    val SpaceL:   Dp  = 14.dp
    val SpaceXL:  Dp  = 16.dp
    val SpaceXXL: Dp  = 20.dp
    val SpaceHuge: Dp = 24.dp

    val TopBarHeight: Dp = 56.dp
    val TopBarFadeHeight: Dp = 16.dp
    val BottomBarHeight: Dp = 64.dp
    val ButtonHeight: Dp = 52.dp
    val InputHeight: Dp = 48.dp
    val InputHeightFocused: Dp = 56.dp
    val ChatInputBarHeight: Dp = 56.dp
    val ConnectionBannerHeight: Dp = 32.dp
    val TouchTarget: Dp = 48.dp
    val IconSize: Dp = 24.dp
    val SplashLogoSize: Dp = 88.dp

    /** Large enough to round any control into a pill. */
    val RadiusCapsule: Dp = 999.dp
    val RadiusContainer: Dp = 32.dp
    val RadiusCard: Dp = 24.dp
    val RadiusControl: Dp = 16.dp
    val RadiusDialog: Dp = 28.dp
    val RadiusSheet: Dp = 28.dp
    val RadiusToast: Dp = 20.dp
    val RadiusBubble: Dp = 20.dp
    val RadiusBubbleTail: Dp = 6.dp

    val BorderThin: Dp = 1.dp
    val BorderRegular: Dp = 1.2.dp
    val BorderThick: Dp = 1.5.dp

    val HighlightArcHeight: Dp = 1.5.dp
    val HighlightArcInset: Dp = 1.5.dp
    val SpecularWidth: Dp = 1.dp
    val InnerShadowHeight: Dp = 2.dp

    val ConversationRowHeight: Dp = 72.dp
    val ContactRowHeight: Dp = 64.dp
    val AvatarConversation: Dp = 52.dp
    val AvatarContact: Dp = 44.dp
    val AvatarGroupMember: Dp = 56.dp
    val AvatarGroupHeader: Dp = 72.dp
    val AvatarProfile: Dp = 80.dp
    val AvatarSmall: Dp = 32.dp
    val AvatarBorder: Dp = 1.dp
    val OnlineDotSize: Dp = 10.dp

    val BubblePaddingH: Dp = 14.dp
    val BubblePaddingV: Dp = 10.dp

    const val MessageStaggerMs = 30
    /**
     * A fraction rather than a Dp, so it scales with the width it is applied to. For example, 0.72
     * of 400dp gives 288dp.
     */
    const val BubbleMaxWidthFraction = 0.72f
    val PullToRefreshThreshold = 72.dp
    /**
     * This is 16dp smaller than PullToRefreshThreshold.
     */
    val PullToRefreshHold = 56.dp

    val RecordCancelDistance = 60.dp
    val SheetDismissDistance = 120.dp
    const val ToastTopFraction = 0.25f

    val WaveBarWidth = 3.dp
    val WaveBarGap = 2.dp
    /**
     * Half of WaveBarWidth, so a bar drawn with this corner radius gets fully round ends. Each bar
     * plus its gap takes 5dp.
     */
    val WaveBarRadius = 1.5.dp

}

/*
 * Builds the home screen: a glass backdrop holding connection and upload banners at the top, the
 * active tab's content in the middle, and a fixed bottom bar. A conversation-list view model
 * supplies the WebSocket state, which feeds the connection banner and, together with the stored
 * session, decides whether to route to login. The selected tab is saveable state that the bottom
 * bar updates, except that tapping ME pushes the self-profile route and never becomes the current
 * tab. A local flag, raised from the chat list, shows the "new" bottom sheet. Bottom bar items
 * draw line icons on a Canvas, with every coordinate a fraction of the canvas size.
 */
package com.lantezo.app.ui.feature.home

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.lantezo.app.R
import com.lantezo.app.core.di.AppContainer
import com.lantezo.app.data.remote.ws.WsState
import com.lantezo.app.data.remote.ws.needLogin
import com.lantezo.app.ui.components.ConnectionBanner
import com.lantezo.app.ui.components.UploadBanner
import com.lantezo.app.ui.feature.contact.ContactScreen
import com.lantezo.app.ui.feature.moments.MomentsTimelineScreen
import com.lantezo.app.ui.glass.GlassBackdrop
import com.lantezo.app.ui.glass.GlassBottomSheet
import com.lantezo.app.ui.theme.Dimens
import com.lantezo.app.ui.theme.textPrimaryColor
import com.lantezo.app.ui.theme.textSecondaryColor

private val GlassTokens0Blur: Dp = 0.dp

/** 聊天主页：底部固定 Tab Bar（聊天/通讯录/发现/我），整体置于 GlassBackdrop 中；
 *  顶部显示 WS 状态条与上传条。 */
@Composable
fun HomeScreen(
    onOpenChat: (conversationId: String, title: String) -> Unit,
    onOpenSearch: () -> Unit,
    onOpenRequests: () -> Unit,
    onOpenCreateGroup: () -> Unit,
    onOpenProfile: (userId: String, isSelf: Boolean) -> Unit,
    onOpenSettings: () -> Unit,
    onOpenGroupInfo: (conversationId: String) -> Unit,
    onOpenPost: (postId: String) -> Unit,
    onOpenMedia: (mediaId: String, kind: String) -> Unit,
    onOpenLogin: () -> Unit,
) {
    // The remembered factory keeps one factory object across recompositions, and the "conv_list"
    // key makes the view model store return the same instance for this owner. The chat tab and the
    // retry action therefore share one view model and one connection state.
    val convListVm: ConversationListViewModel = viewModel(
        key = "conv_list",
        factory = remember {
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    ConversationListViewModel() as T
            }
        },
    )
    // The flows are collected only while the lifecycle is at least STARTED, so banner state pauses
    // in the background and resumes on return.
    val wsState by convListVm.wsState.collectAsStateWithLifecycle()
    val uploadTasks by AppContainer.uploadHub.tasks.collectAsStateWithLifecycle()
    // 被踢下线或鉴权失败：会话已失效，回登录页。踢线后的登出清理随即把状态推到 Disconnected，
    // 所以会话已清空的 Disconnected 也算。
    val needLogin = wsState.needLogin || wsState is WsState.Disconnected && !AppContainer.sessionPrefs.isLoggedIn
    // Keyed on the boolean, the effect restarts only when it flips. onOpenLogin fires once per
    // change to true, not on every recomposition.
    LaunchedEffect(needLogin) {
        if (needLogin) onOpenLogin()
    }
    // rememberSaveable keeps the tab across configuration changes, because an enum value can be
    // saved in the state bundle.
    var currentTab by rememberSaveable { mutableStateOf(HomeTab.CHAT) }
    // This is plain remember, so an open menu is closed again after the activity is recreated.
    var showNewMenu by remember { mutableStateOf(false) }
    // The user id is read from prefs during composition and is not observed. It is only as fresh
    // as the last recomposition.
    val selfId = AppContainer.sessionPrefs.userId.orEmpty()

    GlassBackdrop {
        Box(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.fillMaxSize()) {
                Column(
                    modifier = Modifier
                        .statusBarsPadding(),
                ) {
                    // 顶部 WS + 上传条
                    ConnectionBanner(state = wsState, onRetry = RetryConnectionAction(convListVm))
                    // Removing the task from the hub makes its tasks flow emit again, and the
                    // banner drops that entry on the next collection.
                    UploadBanner(tasks = uploadTasks, onDismiss = { AppContainer.uploadHub.remove(it) })
                }

                // 主容器（除去底部固定 Tab Bar 高度）
                Box(modifier = Modifier.weight(1f)) {
                    when (currentTab) {
                        HomeTab.CHAT -> ConversationListScreen(
                            viewModel = convListVm,
                            onOpenChat = onOpenChat,
                            onOpenSearch = onOpenSearch,
                            onOpenProfile = onOpenProfile,
                            onNewChat = { showNewMenu = true },
                            modifier = Modifier.fillMaxSize(),
                        )
                        HomeTab.CONTACT -> ContactScreen(
                            onOpenRequests = onOpenRequests,
                            onOpenSearch = onOpenSearch,
                            onOpenProfile = onOpenProfile,
                            onOpenGroupInfo = onOpenGroupInfo,
                        )
                        HomeTab.DISCOVER -> MomentsTimelineScreen(
                            onOpenPost = onOpenPost,
                            onOpenProfile = onOpenProfile,
                            onOpenMedia = { key, type -> onOpenMedia(key, type ?: "image") },
                            modifier = Modifier.fillMaxSize(),
                        )
                        // This branch exists only to make the when exhaustive. onSelect never
                        // stores ME, so this area keeps showing the previously selected tab.
                        HomeTab.ME -> Unit // 由点击拦截转为 push 到 ProfileScreen(self)
                    }
                }

                // 底部固定 Tab Bar — 始终位于主容器底部，不浮动
                HomeBottomBar(
                    current = currentTab,
                    onSelect = { tab ->
                        if (tab == HomeTab.ME) {
                            // "我"走独立路由，跟底部导航解耦
                            onOpenProfile(selfId, true)
                        } else {
                            // Only CHAT, CONTACT and DISCOVER are ever stored here, and the
                            // initial value is CHAT.
                            currentTab = tab
                        }
                    },
                )
            }

            // ---- 新建菜单（玻璃底部模态） ----
            if (showNewMenu) {
                // The sheet is composed only while showNewMenu is true. Dismissing it clears the
                // flag, which removes it from composition.
                GlassBottomSheet(
                    onDismiss = { showNewMenu = false },
                ) {
                    // 发起群聊 / 添加联系人 回调 onOpenCreateGroup / onOpenSearch。
                    BottomSheetAction("发起群聊") { onOpenCreateGroup(); showNewMenu = false }
                    BottomSheetAction("添加联系人") { onOpenSearch(); showNewMenu = false }
                    BottomSheetAction("扫一扫") { showNewMenu = false }
                }
            }
        }
    }
}

/** 底部固定 Tab Bar：4 项（聊天 / 通讯录 / 发现 / 我）。
 *
 *  - 顶部仅保留窄分隔线；
 *  - 激活态主要文字色，未激活态次要文字色并降低透明度；
 *  - 让出系统导航栏区域。 */
@Composable
private fun HomeBottomBar(current: HomeTab, onSelect: (HomeTab) -> Unit) {
    // navigationBarsPadding lifts the divider and the row above the system navigation bar. The tab
    // area above gets whatever height remains.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding(),
    ) {
        // 顶部分隔线（可见、微妙）
        Divider(
            thickness = 0.5.dp,
            color = textSecondaryColor().copy(alpha = 0.22f),
        )
        // The fixed row height matches each item's own height, and SpaceEvenly spreads the four
        // items across the full width.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(Dimens.bottomBarHeight),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            BottomBarItem(
                selected = current == HomeTab.CHAT,
                label = stringResource(R.string.tab_chat),
                icon = BottomBarIcon.CHAT,
                onClick = { onSelect(HomeTab.CHAT) },
            )
            BottomBarItem(
                selected = current == HomeTab.CONTACT,
                label = stringResource(R.string.tab_contact),
                icon = BottomBarIcon.CONTACT,
                onClick = { onSelect(HomeTab.CONTACT) },
            )
            BottomBarItem(
                selected = current == HomeTab.DISCOVER,
                label = stringResource(R.string.tab_discover),
                icon = BottomBarIcon.DISCOVER,
                onClick = { onSelect(HomeTab.DISCOVER) },
            )
            BottomBarItem(
                selected = current == HomeTab.ME,
                label = stringResource(R.string.tab_me),
                icon = BottomBarIcon.ME,
                onClick = { onSelect(HomeTab.ME) },
            )
        }
    }
}

@Composable
private fun BottomBarItem(selected: Boolean, label: String, icon: BottomBarIcon, onClick: () -> Unit) {
    // Alpha animates over 200 ms between 1 (selected) and 0.55 (unselected). The icon and the
    // label read the same animated value, so they fade together.
    val contentAlpha by animateFloatAsState(
        targetValue = if (selected) 1f else 0.55f,
        animationSpec = tween(200),
        label = "tabAlpha",
    )
    // The colour changes at once on selection, while only the alpha is animated.
    val tint = if (selected) {
        textPrimaryColor()
    } else {
        textSecondaryColor()
    }
    // indication = null removes the ripple. The remembered interaction source keeps one source per
    // item across recompositions.
    Column(
        modifier = Modifier
            .height(Dimens.bottomBarHeight)
            .padding(horizontal = Dimens.spaceXL)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            ),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // Canvas 绘制线条风格图标
        Canvas(modifier = Modifier.size(Dimens.iconSize)) {
            // copy(alpha=) replaces the theme colour's alpha rather than multiplying it. A partly
            // transparent theme colour is drawn at exactly contentAlpha.
            drawBottomBarIcon(icon, tint.copy(alpha = contentAlpha))
        }
        Text(
            text = label,
            modifier = Modifier.padding(top = Dimens.spaceXS),
            color = tint.copy(alpha = contentAlpha),
            fontSize = 11.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

@Composable
internal fun BottomSheetAction(text: String, onClick: () -> Unit) {
    // internal rather than private, so the same row style can be used outside this file. Its
    // height is the touch-target size and, like the tab items, it has no ripple.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(Dimens.touchTarget)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            ),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = Dimens.spaceXL),
            color = textPrimaryColor(),
            fontSize = 16.sp,
        )
    }
}

/** 底部 Tab 图标：纯 Canvas 绘制（线条风格）。 */
private fun DrawScope.drawBottomBarIcon(icon: BottomBarIcon, tint: Color) {
    val w = size.width
    val h = size.height
    // The stroke is 8.5% of the width. For example, a 24 px canvas gives a stroke of about 2.04
    // px, and every point below scales the same way.
    val strokeW = w * 0.085f
    when (icon) {
        BottomBarIcon.CHAT -> {
            // 气泡：矩形 + 下方尖角
            val path = Path().apply {
                // The outline is a rectangle from (0.12w, 0.18h) to (0.88w, 0.68h) with a tail cut
                // into its bottom edge. On a 100 px canvas, the tail leaves the edge at x=55,
                // reaches its tip at (36, 86), and returns to the edge at x=36.
                moveTo(w * 0.12f, h * 0.18f)
                lineTo(w * 0.88f, h * 0.18f)
                lineTo(w * 0.88f, h * 0.68f)
                lineTo(w * 0.55f, h * 0.68f)
                lineTo(w * 0.36f, h * 0.86f)
                lineTo(w * 0.36f, h * 0.68f)
                lineTo(w * 0.12f, h * 0.68f)
                close()
            }
            // Round caps only round open stroke ends. The closed bubble keeps the default joins at
            // its corners.
            drawPath(path, tint, style = Stroke(width = strokeW, cap = StrokeCap.Round))
        }
        BottomBarIcon.CONTACT -> {
            // 人头圆 + 底部折线
            drawCircle(tint, radius = w * 0.18f, center = Offset(w * 0.5f, h * 0.30f), style = Stroke(width = strokeW))
            val arc = Path().apply {
                // The path is left open: up from 0.86h, across at 0.76h, down again. It draws an
                // inverted U, and the round caps soften its two loose ends.
                moveTo(w * 0.20f, h * 0.86f)
                lineTo(w * 0.20f, h * 0.76f)
                lineTo(w * 0.80f, h * 0.76f)
                lineTo(w * 0.80f, h * 0.86f)
            }
            drawPath(arc, tint, style = Stroke(width = strokeW, cap = StrokeCap.Round))
        }
        BottomBarIcon.DISCOVER -> {
            // 指南针：圆 + 菱形针
            drawCircle(tint, radius = w * 0.34f, center = Offset(w * 0.5f, h * 0.5f), style = Stroke(width = strokeW))
            val needle = Path().apply {
                moveTo(w * 0.50f, h * 0.24f)
                lineTo(w * 0.62f, h * 0.50f)
                lineTo(w * 0.50f, h * 0.76f)
                lineTo(w * 0.38f, h * 0.50f)
                close()
            }
            drawPath(needle, tint, style = Stroke(width = strokeW, cap = StrokeCap.Round))
        }
        BottomBarIcon.ME -> {
            // 人头 + 肩膀弧
            drawCircle(tint, radius = w * 0.18f, center = Offset(w * 0.5f, h * 0.32f), style = Stroke(width = strokeW))
            val body = Path().apply {
                // Angles run clockwise from three o'clock with y pointing down. Starting at 180°
                // and sweeping 180° traces the upper half of the oval, from the left edge through
                // the top at 0.56h to the right edge. The head circle ends at 0.50h, leaving a
                // 0.06h gap above the shoulders.
                addArc(Rect(w * 0.20f, h * 0.56f, w * 0.80f, h * 0.98f), 180f, 180f)
            }
            drawPath(body, tint, style = Stroke(width = strokeW, cap = StrokeCap.Round))
        }
    }
}

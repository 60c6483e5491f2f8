/*
 * Renders the home list of conversations from the view model's conversations and refreshing flows,
 * with a pull-down gesture that starts a refresh and a long-press bottom sheet for pin, mute and
 * delete. The vertical drag handler owns pullOffset. It grows the offset only while the list sits
 * at its top. On release it either calls refresh, parks the indicator at the hold distance until
 * refreshing turns false and then retracts, or springs straight back. pullOffset feeds both the
 * progress ring of PullRefreshIndicator and that indicator's downward shift. While the list
 * scrolls, the composition locals turn motion off and set glass quality to OFF for everything
 * below, and a long press stores the row in menuTarget until an action or dismiss clears it.
 */
package com.lantezo.app.ui.feature.home

import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lantezo.app.R
import com.lantezo.app.core.util.TimeUtil
import com.lantezo.app.domain.model.Conversation
import com.lantezo.app.ui.components.AppAvatar
import com.lantezo.app.ui.components.FlatListRow
import com.lantezo.app.ui.glass.GlassBadge
import com.lantezo.app.ui.glass.GlassBottomSheet
import com.lantezo.app.ui.glass.GlassCard
import com.lantezo.app.ui.glass.GlassLevel
import com.lantezo.app.ui.glass.GlassQuality
import com.lantezo.app.ui.glass.GlassTopBar
import com.lantezo.app.ui.glass.LocalGlassQuality
import com.lantezo.app.ui.glass.LocalMotionEnabled
import com.lantezo.app.ui.theme.Dimens
import com.lantezo.app.ui.theme.GlassTokens
import com.lantezo.app.ui.theme.LocalGlassIsDark
import com.lantezo.app.ui.theme.Motion
import com.lantezo.app.ui.theme.statusError
import com.lantezo.app.ui.theme.textPrimaryColor
import com.lantezo.app.ui.theme.textSecondaryColor
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * 对话列表主页。
 * - 滚动中（isScrollInProgress == true）关闭玻璃质量与动效。
 * - 列表顶部下拉超过阈值触发刷新，指示器随下拉进度绘制圆弧。
 * - 长按行弹出底部菜单。
 */
@Composable
fun ConversationListScreen(
    viewModel: ConversationListViewModel,
    onOpenChat: (convId: String, title: String) -> Unit,
    onOpenSearch: () -> Unit,
    onOpenProfile: (peerId: String, isSelf: Boolean) -> Unit,
    onNewChat: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // ── State ──────────────────────────────────────────────────────────────────
    val conversations by viewModel.conversations.collectAsStateWithLifecycle()
    // This snapshot only feeds the indicator; the release handler waits on the flow itself, not on
    // this value.
    val refreshing by viewModel.refreshing.collectAsStateWithLifecycle()

    // ── Scroll state: isScrollInProgress → disable glass ──────────────────────
    val listState = rememberLazyListState()
    val density = LocalDensity.current
    // derivedStateOf makes readers recompose only when the boolean flips, not on every scroll
    // frame; it gates the motion and glass locals below.
    val isScrolling by remember { derivedStateOf { listState.isScrollInProgress } }

    // The conversation picked by a long press; non-null shows the sheet. The sheet acts on this
    // captured object, so pin and mute use the flags it had at press time.
    var menuTarget by remember { mutableStateOf<Conversation?>(null) }
    // The pull distance in pixels, from 0 up to pullThresholdPx * MAX_PULL_FACTOR. The drag
    // callbacks and the animate loops write it, and pullProgress and the indicator read it.
    var pullOffset by remember { mutableFloatStateOf(0f) }

    // ── 下拉刷新阈值（px）──────────────────────────────────────────────────────
    val pullThresholdPx = with(density) { Dimens.pullToRefreshThreshold.toPx() }
    // The distance the indicator rests at while a refresh runs, converted with the same density as
    // the threshold.
    val pullHoldPx = with(density) { Dimens.pullToRefreshHold.toPx() }

    // The hold and retract animations launched in this scope are cancelled when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()

    // 累计下拉进度（用于进度环），超过阈值即满
    val pullProgress by animateFloatAsState(
        targetValue = if (pullOffset > pullThresholdPx) 1f else pullOffset / pullThresholdPx,
        animationSpec = Motion.A4_BOUNCE_SPRING,
        label = "pullProgress",
    )

    // ── Compose ────────────────────────────────────────────────────────────────
    // 滚动中关闭玻璃与动效。
    CompositionLocalProvider(
        LocalMotionEnabled provides !isScrolling,
        LocalGlassQuality provides if (isScrolling) GlassQuality.OFF else GlassQuality.HIGH,
    ) {
        // Children stack in order, so the top bar draws over the list's top spacer, and the
        // indicator and sheet draw above both.
        Box(
            modifier = modifier.fillMaxSize(),
        ) {
            // ── 对话列表（留顶栏空间 + 下拉刷新）────────────────────────────────
            LazyColumn(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .pointerInput(pullThresholdPx) {
                            // Keyed on the threshold, so the detector restarts with the new value
                            // if density changes. With an 80 px threshold, releasing at 90 px
                            // refreshes and releasing at 60 px springs back.
                            detectVerticalDragGestures(
                                onDragEnd = {
                                    if (pullOffset >= pullThresholdPx) {
                                        // The refresh starts at release, before the indicator has
                                        // moved to the hold position.
                                        viewModel.refresh()
                                        scope.launch {
                                            // 停在保持位直到刷新结束，再收回
                                            animate(pullOffset, pullHoldPx) { value, _ -> pullOffset = value }
                                            // Suspends until the refreshing flow yields false;
                                            // first returns on the first matching value, so if
                                            // refreshing is already false here the retract follows
                                            // at once.
                                            viewModel.refreshing.first { !it }
                                            // Retracts from wherever pullOffset is now, which is
                                            // the hold distance unless a new drag has moved it.
                                            animate(pullOffset, 0f) { value, _ -> pullOffset = value }
                                        }
                                    } else {
                                        scope.launch {
                                            // Below threshold there is no refresh. Each animation
                                            // frame writes pullOffset, so the indicator shrinks
                                            // and is removed when it reaches 0.
                                            animate(pullOffset, 0f) { value, _ -> pullOffset = value }
                                        }
                                    }
                                },
                                // A drag the system cancels springs back without refreshing.
                                onDragCancel = {
                                    scope.launch {
                                        // This uses the same retract path as a short pull, and
                                        // viewModel.refresh is not called.
                                        animate(pullOffset, 0f) { value, _ -> pullOffset = value }
                                    }
                                },
                                onVerticalDrag = { _, dragAmount ->
                                    val atTop =
                                        listState.firstVisibleItemIndex == 0 &&
                                            listState.firstVisibleItemScrollOffset == 0
                                    if (atTop || pullOffset > 0f) {
                                        // Clamped to the range 0 to threshold × 1.6, so an 80 px
                                        // threshold caps at 128 px. The pullOffset > 0 condition
                                        // lets an upward drag shrink an existing pull even when
                                        // the list is no longer at its top.
                                        pullOffset =
                                            (pullOffset + dragAmount).coerceIn(
                                                0f,
                                                pullThresholdPx * MAX_PULL_FACTOR,
                                            )
                                    }
                                },
                            )
                        },
                state = listState,
                contentPadding = PaddingValues(bottom = Dimens.spaceXL),
            ) {
                // Keeps the first row clear of the status bar and the overlaid top bar. As item 0,
                // it makes "atTop" mean this spacer is fully in view.
                item(key = "top_spacer") {
                    Spacer(modifier = Modifier.statusBarsPadding().height(Dimens.touchTarget))
                }
                // With no conversations, a single centred block replaces all rows.
                if (conversations.isEmpty()) {
                    item(key = "empty") {
                        Column(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .height(EMPTY_HEIGHT),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                text = stringResource(R.string.conv_empty_title),
                                color = textPrimaryColor(),
                                fontSize = 16.sp,
                            )
                            Text(
                                text = stringResource(R.string.conv_empty_desc),
                                modifier = Modifier.padding(top = Dimens.spaceXXS),
                                color = textSecondaryColor(),
                                fontSize = 13.sp,
                            )
                            // Only this last text is clickable, and it routes to onOpenSearch, not
                            // onNewChat.
                            Text(
                                text = stringResource(R.string.conv_empty_cta),
                                modifier =
                                    Modifier
                                        .padding(top = Dimens.spaceXL)
                                        .clickable(onClick = onOpenSearch),
                                color = textPrimaryColor(),
                                fontSize = 16.sp,
                            )
                        }
                    }
                } else {
                    // Rows are keyed by convId, and Compose requires lazy keys to be unique, so
                    // two conversations with the same convId fail at runtime. Keys also keep each
                    // item's state with its conversation when the order changes.
                    items(
                        items = conversations,
                        key = { it.convId },
                    ) { conv ->
                        ConversationRow(
                            conversation = conv,
                            onClick = { onOpenChat(conv.convId, conv.title) },
                            onLongClick = { menuTarget = conv },
                        )
                    }
                }
            }

            // ── 顶栏 ──────────────────────────────────────────────────────────────
            GlassTopBar(
                title = stringResource(R.string.conv_title),
                modifier = Modifier.align(Alignment.TopCenter),
            ) {
                // Draws a stroked plus glyph; tapping it calls onNewChat.
                IconActionButton(
                    icon = IconKind.NEW,
                    contentDescription = stringResource(R.string.conv_new_chat_description),
                    onClick = onNewChat,
                )
            }

            // The indicator exists only while pulled, so it is removed once a retract reaches 0,
            // whatever refreshing says.
            if (pullOffset > 0f) {
                PullRefreshIndicator(
                    progress = pullProgress,
                    refreshing = refreshing,
                    offsetPx = pullOffset,
                    modifier = Modifier.align(Alignment.TopCenter),
                )
            }

            // ── 行菜单底部 sheet ──────────────────────────────────────────────────
            val target = menuTarget
            // The local val allows a smart cast to non-null inside the lambdas, which a delegated
            // var does not.
            if (target != null) {
                // Each item calls the view model with target.convId and then clears menuTarget,
                // which closes the sheet. Pin and mute pass the inverse of the captured flag, and
                // delete calls clearConversation.
                GlassBottomSheet(
                    onDismiss = { menuTarget = null },
                    content = {
                        ConversationMenuItem(
                            text = stringResource(if (target.pinned) R.string.conv_action_unpin else R.string.conv_menu_pin),
                            onClick = {
                                viewModel.setPinned(target.convId, !target.pinned)
                                menuTarget = null
                            },
                        )
                        ConversationMenuItem(
                            text =
                                stringResource(
                                    if (target.muted) R.string.conv_menu_unmute else R.string.conv_menu_mute,
                                ),
                            onClick = {
                                viewModel.setMuted(target.convId, !target.muted)
                                menuTarget = null
                            },
                        )
                        ConversationMenuItem(
                            text = stringResource(R.string.conv_menu_delete),
                            onClick = {
                                viewModel.clearConversation(target.convId)
                                menuTarget = null
                            },
                        )
                    },
                )
            }
        }
    }
}

// ── 常量 ──────────────────────────────────────────────────────────────────────
private const val MAX_PULL_FACTOR = 1.6f
private val TOP_BAR_BLUR: Dp = 36.dp

/**
 * A fixed height for the empty-state column, which centres its three texts vertically within it.
 */
internal val EMPTY_HEIGHT: Dp = 360.dp

/**
 * The diameter of the dot shown for muted conversations with unread messages.
 */
private val MUTE_DOT_SIZE: Dp = 8.dp
/**
 * The outer size of the glass card that holds the progress arc.
 */
private val PULL_INDICATOR_SIZE: Dp = 36.dp

// ── 单行 ──────────────────────────────────────────────────────────────────────

@Composable
internal fun ConversationRow(
    conversation: Conversation,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // The divider starts after the avatar and the spacing on both sides of it (spaceM + avatar +
    // spaceM), so it lines up under the text column.
    FlatListRow(
        onClick = onClick,
        onLongClick = onLongClick,
        dividerStartInset = Dimens.spaceM + Dimens.avatarConversation + Dimens.spaceM,
    ) {
        AppAvatar(
            avatarKey = conversation.avatarKey,
            name = conversation.title,
            size = Dimens.avatarConversation,
        )
        // weight(1f) gives the text column the remaining width and pushes the time and badge
        // column to the end. Single-line ellipsis keeps long text from wrapping.
        Column(modifier = Modifier.weight(1f)) {
            // A blank title falls back to peerId; AppAvatar above still receives the raw title.
            Text(
                text = conversation.title.ifBlank { conversation.peerId },
                color = textPrimaryColor(),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // preview = draft 优先，否则 lastMsgText。
            Text(
                text = previewText(conversation),
                modifier = Modifier.padding(top = Dimens.spaceXXS),
                color = textSecondaryColor(),
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Column(
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.spacedBy(Dimens.spaceXS),
        ) {
            // A lastMsgAt of 0 or less hides the timestamp entirely.
            if (conversation.lastMsgAt > 0L) {
                Text(
                    text = TimeUtil.formatConversationTime(conversation.lastMsgAt),
                    color = textSecondaryColor(),
                    fontSize = 11.sp,
                )
            }
            // Unread and unmuted shows a numeric badge, and unread and muted shows MuteDot. With
            // no unread, the column shows nothing here.
            if (conversation.hasUnread && !conversation.muted) {
                GlassBadge(unread = conversation.unread)
            } else if (conversation.muted && conversation.hasUnread) {
                // 静音时只留一个点，不显数字
                MuteDot()
            }
        }
    }
}

/**
 * Composable only because it reads string resources. A draft wins: the draft "hi" shows the draft
 * prefix followed by "hi". With no draft and a blank last message, the empty-list description is
 * shown.
 */
@Composable
private fun previewText(conversation: Conversation): String =
    if (conversation.draft.isNotBlank()) {
        stringResource(R.string.conv_draft_prefix) + conversation.draft
    } else {
        conversation.lastMsgText.ifBlank {
            stringResource(R.string.conv_empty_desc)
        }
    }

@Composable
private fun MuteDot() {
    // A filled circle in statusError, MUTE_DOT_SIZE across.
    Box(
        modifier =
            Modifier
                .size(MUTE_DOT_SIZE)
                .clip(CircleShape)
                .background(statusError),
    )
}

// ── 行菜单项（供 GlassBottomSheet 承载）──────────────────────────────────────

@Composable
internal fun ConversationMenuItem(
    text: String,
    onClick: () -> Unit,
) {
    // Full-width and one touch target tall. Setting indication to null removes the ripple, so a
    // tap gives no visual press feedback.
    Box(
        modifier =
            Modifier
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

// ── 图标操作按钮（用 Compose Canvas 描边图标，不依赖外部依赖）──────────────────

@Composable
internal fun IconActionButton(
    icon: IconKind,
    contentDescription: String,
    onClick: () -> Unit,
) {
    // Read once during composition and captured by the draw lambda below.
    val tint = textPrimaryColor()
    // The click area is a touchTarget square with the icon centred in it. The semantics modifier
    // supplies the accessibility label, which the Canvas alone would not have.
    Box(
        modifier =
            Modifier
                .size(Dimens.touchTarget)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onClick,
                )
                .semantics { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(modifier = Modifier.size(Dimens.iconSize)) {
            val w = size.width
            val h = size.height
            // The stroke is 10% of the canvas width, so a 24 px canvas gets a 2.4 px line.
            val stroke = w * 0.1f
            when (icon) {
                IconKind.NEW -> {
                    // "+"
                    val path =
                        Path().apply {
                            // The vertical bar runs from 18% to 82% of the height at the centre x.
                            // Round caps extend each end by half the stroke (5%), so the ink spans
                            // 13% to 87%.
                            moveTo(w * 0.5f, h * 0.18f)
                            lineTo(w * 0.5f, h * 0.82f)
                            // The horizontal bar mirrors the vertical one across the centre y,
                            // giving equal arms.
                            moveTo(0.18f * w, h * 0.5f)
                            lineTo(0.82f * w, 0.5f * h)
                        }
                    drawPath(
                        path = path,
                        color = tint,
                        style = Stroke(width = stroke, cap = StrokeCap.Round),
                    )
                }
            }
        }
    }
}

// ── 下拉刷新指示器 ────────────────────────────────────────────────────────────

@Composable
private fun PullRefreshIndicator(
    progress: Float,
    refreshing: Boolean,
    offsetPx: Float,
    modifier: Modifier = Modifier,
) {
    // The dark flag picks the gradient whose first colour paints the arc.
    val isDark = LocalGlassIsDark.current
    // 指示器随下拉位移下移（阻尼 0.6）
    Box(modifier = modifier.graphicsLayer { translationY = 0.6f * offsetPx }) {
        // The enclosing graphicsLayer shifts this card down by 0.6 × offsetPx without
        // re-measuring. At a 100 px pull, it sits 60 px lower plus spaceXL of top padding.
        GlassCard(
            modifier =
                Modifier
                    .padding(top = Dimens.spaceXL)
                    .size(PULL_INDICATOR_SIZE),
            level = GlassLevel.L4_CONTROL,
            cornerRadius = Dimens.radiusCapsule,
            contentPadding = PaddingValues(0.dp),
        ) {
            Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Canvas(modifier = Modifier.size(Dimens.iconSize)) {
                    // The ring stroke is 12% of the icon width.
                    val stroke = size.width * 0.12f
                    // Starts at -90°, the top, and sweeps clockwise. A progress of 0.25 draws a
                    // 90° quarter ring. The value is coerced into 0 to 1, so a spring value
                    // outside that range never draws backwards or past a full circle. useCenter =
                    // false draws only the arc, not a wedge.
                    drawArc(
                        color = GlassTokens.bubbleSentGradient(isDark).first(),
                        startAngle = -90f,
                        sweepAngle = progress.coerceIn(0f, 1f) * 360f,
                        useCenter = false,
                        style = Stroke(width = stroke, cap = StrokeCap.Round),
                    )
                }
            }
        }
    }
}

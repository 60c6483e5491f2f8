/*
 * Shows one moments post with its comments and a comment box, driven by a PostDetailViewModel that
 * is created once per post id and read as a UI state flow. PostDetailScreen stacks a top bar, a
 * lazy list (the post, an empty placeholder or the comments, then a load-more row) and an input
 * bar at the bottom. Tapping a comment stores its author as the reply target in screen state; the
 * bar shows that name, and sending passes the target's id to submitComment. The draft lives in the
 * bar and is cleared, with the reply target, only when the view model reports success. Deleting
 * from the top bar or the card calls deletePost and leaves the screen on success.
 */
package com.lantezo.app.ui.feature.moments

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lantezo.app.R
import com.lantezo.app.core.di.AppContainer
import com.lantezo.app.domain.model.Comment
import com.lantezo.app.domain.model.Post
import com.lantezo.app.ui.components.AppAvatar
import com.lantezo.app.ui.glass.GlassBackdrop
import com.lantezo.app.ui.glass.GlassCard
import com.lantezo.app.ui.glass.GlassLevel
import com.lantezo.app.ui.glass.GlassTextField
import com.lantezo.app.ui.glass.GlassTopBar
import com.lantezo.app.ui.theme.Dimens
import com.lantezo.app.ui.theme.accentPink
import com.lantezo.app.ui.theme.textPrimaryColor
import com.lantezo.app.ui.theme.textSecondaryColor

/**
 * 朋友圈单帖详情页：顶栏（返回 + 标题「详情」）+ 原帖 + 评论区 + 底部评论输入框。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PostDetailScreen(
    postId: String,
    onBack: () -> Unit,
    @Suppress("UNUSED_PARAMETER") onOpenProfile: (userId: String, isOwn: Boolean) -> Unit,
    onOpenMedia: ((postId: String, mediaId: String) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // The key carries the post id, so two detail screens for different posts in the same owner get
    // separate view models; for post "42" the key is "moment_detail_42".
    val vmKey = "moment_detail_$postId"
    // Remembered per key so recomposition reuses one factory; viewModel() only calls it when no
    // instance exists yet for the key.
    val factory = remember(vmKey) {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                PostDetailViewModel(postId) as T
        }
    }
    // An existing instance for the key is returned as is, so the post id a view model was built
    // with stays fixed for its lifetime.
    val vm: PostDetailViewModel = viewModel(key = vmKey, factory = factory)
    val ui by vm.ui.collectAsStateWithLifecycle()
    // Compared with the post author's id to decide whether the delete actions appear, both in the
    // top bar and on the card.
    val selfUserId = AppContainer.sessionPrefs.userId

    // 回复目标：评论作者的用户 id 与昵称；昵称非 null 时输入栏顶端显示「回复 xxx」+ 取消按钮，发送时 replyToUserId 取该 id。
    var replyTarget by remember { mutableStateOf<String?>(null) }
    // Set and cleared together with replyTarget, so the indicator shown and the id sent always
    // refer to the same comment author.
    var replyTargetName by remember { mutableStateOf<String?>(null) }

    val post = ui.post

    val listState = rememberLazyListState()
    // Reading this inset state recomposes the screen when the keyboard opens or closes, which
    // restarts the effect below.
    val imeVisible = WindowInsets.isImeVisible
    // derivedStateOf recomposes readers only when the boolean flips, not on every scroll frame.
    val isScrolling by remember {
        derivedStateOf { listState.isScrollInProgress }
    }
    // 键盘可见时（以及评论数变化时）把列表滚到最后一项，让最新评论露在键盘上方。
    LaunchedEffect(imeVisible, ui.comments.size) {
        // Nothing happens while the keyboard is hidden, even if new comments arrive.
        if (imeVisible) {
            // The count comes from the last layout and covers every row: the post, the placeholder
            // or comments, and the load-more row. With the post, three comments and load-more
            // there are 5 items, so the scroll targets index 4.
            val total = listState.layoutInfo.totalItemsCount
            if (total > 0) {
                // A failure of the scroll animation is swallowed, so the effect simply ends.
                runCatching { listState.animateScrollToItem(total - 1) }
            }
        }
    }

    GlassBackdrop {
        Box(modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                GlassTopBar(
                    title = "详情",
                    navigationIcon = { BackIcon(onBack = onBack) },
                    actions = {
                        PostDetailTopBarActions(
                            post = post,
                            selfUserId = selfUserId,
                            vm = vm,
                            onBack = onBack,
                        )
                    },
                )
                Spacer(Modifier.height(Dimens.spaceXS))

                // weight(1f) gives the list all the height the top bar and input bar leave free.
                LazyColumn(
                    state = listState,
                    // 列表占满剩余高度，底部输入栏保持自然高度。
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentPadding = PaddingValues(Dimens.spaceM),
                ) {
                    // 原帖
                    item(key = "post") {
                        // The "post" item is always emitted; PostItem draws nothing until the post
                        // arrives.
                        PostItem(
                            post = post,
                            isScrolling = isScrolling,
                            selfUserId = selfUserId,
                            vm = vm,
                            onDeleted = onBack,
                            onOpenMedia = onOpenMedia,
                            commentCount = ui.comments.size,
                        )
                    }
                    // 评论区：无评论且不在加载时显示空态占位。
                    if (ui.comments.isEmpty() && !ui.loadingComments) {
                        // Skipped while loading, so the placeholder does not flash before the
                        // first page of comments arrives.
                        item(key = "c_empty") { CommentsEmptyState() }
                    }
                    // Keys are comment ids; LazyColumn requires them to be unique among all keys
                    // in the list.
                    items(ui.comments, key = { it.id }) { c ->
                        // 点评论 → 设置回复目标。
                        CommentRow(
                            comment = c,
                            onClick = { replyTarget = c.user.id; replyTargetName = c.user.nickname },
                        )
                    }
                    // 加载更多
                    if (ui.hasMoreComments) {
                        item(key = "c_more") {
                            // Sits after the last comment, so each new page is appended below the
                            // rows already loaded.
                            LoadMoreComments(vm, ui)
                        }
                    }
                }

                // 底部评论输入框
                CommentInputBar(
                    replyName = replyTargetName,
                    enabled = !ui.posting,
                    onClearReply = { replyTarget = null; replyTargetName = null },
                    onSend = { text, clearInput ->
                        vm.submitComment(content = text, replyToUserId = replyTarget) { ok ->
                            if (ok) {
                                // The text and reply target are cleared only on success, so a
                                // failed send keeps both for another try.
                                clearInput()
                                replyTarget = null
                                replyTargetName = null
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

@Composable
internal fun BackIcon(onBack: () -> Unit) {
    // Read here because the Canvas draw lambda is not composable and cannot call the theme
    // function.
    val tint = textPrimaryColor()
    Box(
        modifier = Modifier
            .size(Dimens.touchTarget)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = { onBack() },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // 手绘的「<」返回箭头
        Canvas(Modifier.size(Dimens.iconSize)) {
            // For a 24-unit icon the stroke is 2.64 wide and the path runs (14.88, 4.8) → (7.68,
            // 12) → (14.88, 19.2), a left-pointing chevron.
            val w = size.width
            val h = size.height
            val stroke = w * 0.11f
            val path = Path().apply {
                moveTo(w * 0.62f, 0.2f * h)
                lineTo(0.32f * w, 0.5f * h)
                lineTo(0.62f * w, 0.8f * h)
            }
            drawPath(path, color = tint, style = Stroke(width = stroke, cap = StrokeCap.Round))
        }
    }
}

@Composable
private fun CommentRow(comment: Comment, onClick: () -> Unit) {
    // The whole row is the tap target and shows no ripple, because indication is null.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = { onClick() },
            )
            .padding(vertical = Dimens.spaceS),
        verticalAlignment = Alignment.Top,
    ) {
        AppAvatar(comment.user.avatarKey, comment.user.nickname, Dimens.AvatarSmall)
        Spacer(Modifier.size(Dimens.spaceS))
        Column(Modifier.weight(1f)) {
            // A blank nickname, including one with only spaces, falls back to "用户".
            Text(
                text = comment.user.nickname.ifBlank { "用户" },
                color = textSecondaryColor(),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // For a reply the body reads "回复 <nickname>：<content>"; otherwise it is the content
            // alone.
            val body = buildString {
                comment.replyToUser?.let { append("回复 " + it.nickname + "：") }
                append(comment.content)
            }
            Text(
                text = body,
                modifier = Modifier.padding(top = Dimens.spaceXXS),
                color = textPrimaryColor(),
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
            Text(
                text = formatRelativeTime(comment.createdAt),
                modifier = Modifier.padding(top = Dimens.spaceXS),
                color = textSecondaryColor(),
                fontSize = 11.sp,
            )
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CommentInputBar(
    replyName: String?,
    enabled: Boolean,
    onClearReply: () -> Unit,
    onSend: (text: String, clearInput: () -> Unit) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The draft lives only in this bar; onSend empties it through clearInput once the comment is
    // posted.
    var text by remember { mutableStateOf("") }
    // imePadding lifts the bar above the keyboard and navigationBarsPadding keeps it clear of the
    // system navigation bar.
    Column(
        modifier
            .fillMaxWidth()
            .imePadding()
            .navigationBarsPadding()
    ) {
        GlassCard(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Dimens.spaceM, vertical = Dimens.spaceXS),
            level = GlassLevel.L4_CONTROL,
            cornerRadius = Dimens.radiusControl,
            sizeToContent = true,
        ) {
            Column(Modifier.fillMaxWidth()) {
                // 回复指示器
                if (replyName != null) {
                    // Shown only while the screen holds a reply target name; "取消" clears both the
                    // name and the id through onClearReply.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = Dimens.spaceM, top = Dimens.spaceXS, end = Dimens.spaceM),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = "回复 $replyName",
                            color = textSecondaryColor(),
                            fontSize = 12.sp,
                        )
                        Text(
                            text = "取消",
                            modifier = Modifier.clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = { onClearReply() },
                            ),
                            color = accentPink,
                            fontSize = 12.sp,
                        )
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(Dimens.spaceS),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Disabled while a comment is posting, so the draft cannot change mid-send.
                    GlassTextField(
                        value = text,
                        onValueChange = { text = it },
                        modifier = Modifier.weight(1f),
                        placeholder = "说点什么...",
                        enabled = enabled,
                        heightOverride = Dimens.inputHeight,
                    )
                    // Blank drafts cannot be sent; "   " gives false even when enabled.
                    val canSend = enabled && text.isNotBlank()
                    // Sends the trimmed draft, so "  hi " goes out as "hi". The clearInput lambda
                    // empties the draft and is called by the screen only on success.
                    Box(
                        modifier = Modifier
                            .size(Dimens.touchTarget)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                enabled = canSend,
                                onClick = {
                                    onSend(text.trim()) { text = "" }
                                },
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The label colour follows the same test as canSend, so it looks active
                        // exactly when tapping would send.
                        Text(
                            text = "发送",
                            color = if (enabled && text.isNotBlank()) textPrimaryColor() else textSecondaryColor(),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }
    }
}

/** Top-bar "删除" for the viewer's own post; a successful delete leaves the screen. */
@Composable
private fun PostDetailTopBarActions(
    post: Post?,
    selfUserId: String?,
    vm: PostDetailViewModel,
    onBack: () -> Unit,
) {
    // Nothing is shown until the post loads, or when the viewer is not its author.
    if (post == null || post.author.id != selfUserId) return
    Text(
        text = stringResource(R.string.action_delete),
        modifier = Modifier
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = { vm.deletePost { ok -> if (ok) onBack() } },
            )
            .padding(Dimens.spaceS),
        color = textSecondaryColor(),
        fontSize = 14.sp,
    )
}

/**
 * The post itself as a detail [PostCard] without the comment preview (the list below shows the
 * comments). Nothing is shown while the post is null. The count shown is at least the number of
 * loaded comments, so a new comment shows up at once.
 */
@Composable
private fun PostItem(
    post: Post?,
    @Suppress("UNUSED_PARAMETER") isScrolling: Boolean,
    selfUserId: String?,
    vm: PostDetailViewModel,
    onDeleted: () -> Unit,
    onOpenMedia: ((String, String) -> Unit)?,
    commentCount: Int,
) {
    if (post == null) return
    // The larger count wins: the server says 5 with 7 loaded gives 7, and the server says 10 with
    // 3 loaded gives 10. onDelete is null for other people's posts, so the card offers no delete
    // for them.
    PostCard(
        post = post.copy(commentCount = maxOf(post.commentCount, commentCount)),
        onOpenMedia = onOpenMedia,
        onLike = { vm.toggleLike() },
        onDelete = if (post.author.id == selfUserId) {
            { vm.deletePost { ok -> if (ok) onDeleted() } }
        } else null,
        showComments = false,
        isDetail = true,
    )
}

@Composable
private fun CommentsEmptyState() {
    // Shown by the list only when there are no comments and no load is in progress.
    Text(
        text = "暂无评论",
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = Dimens.spaceL),
        color = textSecondaryColor(),
        fontSize = 13.sp,
        textAlign = TextAlign.Center,
    )
}

/** Tappable row that appends the next comment page; it reads "加载中…" while a page loads. */
@Composable
private fun LoadMoreComments(vm: PostDetailViewModel, ui: PostDetailUiState) {
    // Tapping is disabled while a page loads, so repeated taps cannot request the same page twice.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = !ui.loadingComments,
                onClick = { vm.loadComments(append = true) },
            )
            .padding(vertical = Dimens.spaceS),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = stringResource(if (ui.loadingComments) R.string.state_loading else R.string.chat_load_more),
            color = textSecondaryColor(),
            fontSize = 13.sp,
        )
    }
}

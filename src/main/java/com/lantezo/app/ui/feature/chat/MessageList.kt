/*
 * Renders a chat's messages newest-first in a reversed LazyColumn, so index 0 sits at the bottom
 * of the screen. Two effects drive scrolling. One scrolls to the newest message when a new one
 * arrives while the user is near the bottom. The other watches the last visible index and asks for
 * older history near the top. The sending spinner takes the bottom slot before the messages and
 * the load-more spinner the top slot after them, so both shift item indices.
 */
package com.lantezo.app.ui.feature.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lantezo.app.domain.model.Message
import com.lantezo.app.ui.theme.Dimens
import com.lantezo.app.ui.theme.textSecondaryColor
import kotlinx.coroutines.flow.distinctUntilChanged

/** Items from the oldest end at which the next history page is requested. */
private const val LOAD_MORE_THRESHOLD = 3

/**
 * 消息列表：[messages] 按 seq 从新到旧，倒序布局使最新消息在底部。
 * 滚近最旧一端且 [hasMore] 时调用 [onLoadMore]，加载中在顶端显示转圈；[isSending] 时在底部显示转圈。
 */
@Composable
internal fun MessageList(
    messages: List<Message>,
    isSending: Boolean,
    hasMore: Boolean,
    loadingMore: Boolean,
    onLoadMore: () -> Unit,
    onMessageLongPress: (Message) -> Unit,
    onImagePreview: (String) -> Unit,
    onVideoPreview: (String) -> Unit,
    onRetryMessage: (Message) -> Unit,
    onVoicePlay: (Message) -> Unit,
    playingMessageId: String?,
    voiceLoadingIds: Set<String>,
    onFileOpen: (Message) -> Unit,
    fileLoadingIds: Set<String>,
    modifier: Modifier = Modifier,
) {
    val listState = rememberLazyListState()
    // A new newest message scrolls into view when the list was already at (or next to) the bottom.
    LaunchedEffect(messages.firstOrNull()?.id) {
        // Keyed on the newest message id, so it reruns only when a new head appears, not when
        // older pages grow the list; index 0 or 1 counts as at the bottom, since the sending
        // spinner may hold index 0.
        if (listState.firstVisibleItemIndex <= 1) listState.animateScrollToItem(0)
    }
    // Index of the last visible item; with reverseLayout that is the oldest one on screen.
    LaunchedEffect(listState, hasMore, loadingMore, messages.size) {
        // Restarting on hasMore, loadingMore and size keeps the collect lambda from reading stale
        // values; an empty layout reports index 0.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .distinctUntilChanged()
            .collect { last ->
                if (hasMore && !loadingMore && messages.isNotEmpty() && last >= messages.size - LOAD_MORE_THRESHOLD) {
                    // The loadingMore check stops repeat requests while a page is in flight, and
                    // distinctUntilChanged fires only on a new index.
                    onLoadMore()
                }
            }
    }
    LazyColumn(
        modifier = modifier,
        state = listState,
        reverseLayout = true,
        contentPadding = PaddingValues(horizontal = Dimens.spaceM, vertical = Dimens.spaceS),
        verticalArrangement = Arrangement.spacedBy(Dimens.spaceS),
    ) {
        if (isSending) {
            item(key = "sending") { ListSpinner(Alignment.CenterEnd) }
        }
        // Keying by message id keeps item state and scroll position stable when older pages are
        // added at the far end.
        items(messages, key = { it.id }) { message ->
            MessageBubble(
                message = message,
                onLongClick = { onMessageLongPress(message) },
                onPreviewImage = onImagePreview,
                onPreviewVideo = onVideoPreview,
                onResend = { onRetryMessage(message) },
                onPlayVoice = onVoicePlay,
                isVoicePlaying = playingMessageId == message.id,
                isVoiceLoading = message.id in voiceLoadingIds,
                onOpenFile = onFileOpen,
                isFileLoading = message.id in fileLoadingIds,
            )
        }
        if (loadingMore) {
            item(key = "loading_more") { ListSpinner(Alignment.Center) }
        }
    }
}

/** 列表端点的小号转圈。 */
@Composable
private fun ListSpinner(alignment: Alignment) {
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = alignment) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = textSecondaryColor(),
            strokeWidth = 2.dp,
        )
    }
}

/*
 * Holds one post's detail screen in a single StateFlow: the post, its comments, paging and loading
 * flags, and the last error. Construction reads the post from the repository's timeline snapshot
 * and starts the first comment load. Later calls to loadComments, submitComment, toggleLike and
 * deletePost launch coroutines in viewModelScope and fold each ApiResult back into that state or a
 * callback.
 */
package com.lantezo.app.ui.feature.moments

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lantezo.app.core.common.ApiResult
import com.lantezo.app.core.di.AppContainer
import com.lantezo.app.domain.model.toDomain
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Moment 详情 VM：
 *  - 初始 post 取自 MomentRepository.timeline 的当前值
 *  - 评论列表独立加载（按 cursor 分页）
 */
class PostDetailViewModel(private val postId: String) : ViewModel() {

    private val useCases = AppContainer.momentUseCases
    private val repo = AppContainer.momentRepository

    private val _ui = MutableStateFlow(PostDetailUiState())
    val ui: StateFlow<PostDetailUiState> = _ui.asStateFlow()

    /**
     * Cursor for the next comment page: null asks for the first page, and each successful load
     * replaces it with that page's nextCursor.
     */
    private var commentCursor: String? = null
    private var commentsJob: Job? = null

    init {
        // 从 timeline 当前快照中取出这一条
        _ui.update {
            // If the post is not in the current timeline, post stays null and toggleLike then does
            // nothing.
            it.copy(post = repo.timeline.value.firstOrNull { p -> p.id == postId })
        }
        loadComments()
    }

    fun loadComments(append: Boolean = false) {
        // This snapshot is taken before launching, so an appended page is added to the comments
        // held now, not to the list at response time.
        val cur = _ui.value
        // Only one load runs at a time: a second page load is dropped, while a reload (as after
        // posting) cancels the running load and starts again from the first page.
        if (cur.loadingComments && append) return
        if (append && !cur.hasMoreComments) return
        _ui.update { it.copy(loadingComments = true, error = null) }
        // Cancelling the older load stops its late response from overwriting this load's comments
        // or cursor.
        commentsJob?.cancel()
        commentsJob = viewModelScope.launch {
            val r = useCases.comments(postId, if (append) commentCursor else null, limit = 50)
            _ui.update { it.copy(loadingComments = false) }
            when (r) {
                is ApiResult.Success -> {
                    val page = r.data
                    // Example: 50 shown plus a page of 50 whose first item repeats an existing id
                    // gives 100 entries, and distinctBy below keeps the first of each id, leaving
                    // 99.
                    val list = if (append) cur.comments + page.items.map { it.toDomain() }
                    else page.items.map { it.toDomain() }
                    commentCursor = page.nextCursor
                    _ui.update {
                        it.copy(
                            comments = list.distinctBy { c -> c.id },
                            hasMoreComments = page.hasMore
                        )
                    }
                }
                is ApiResult.Failure -> _ui.update {
                    // The message is shown, or the code if the message is blank; comments and
                    // cursor stay as they were.
                    it.copy(error = r.message.ifBlank { r.code })
                }
            }
        }
    }

    fun submitComment(
        content: String,
        replyToUserId: String? = null,
        mentions: List<String>? = null,
        onDone: (Boolean) -> Unit
    ) {
        // The posting flag drops a second submit while one is in flight.
        if (_ui.value.posting) return
        _ui.update { it.copy(posting = true) }
        viewModelScope.launch {
            val r = useCases.comment(postId, content, replyToUserId, mentions)
            _ui.update { it.copy(posting = false) }
            when (r) {
                is ApiResult.Success -> {
                    // 重拉第一页保证排序
                    commentCursor = null
                    loadComments()
                    // This runs once the reload is launched, before the new first page has
                    // arrived.
                    onDone(true)
                }
                is ApiResult.Failure -> {
                    _ui.update { it.copy(error = r.message.ifBlank { r.code }) }
                    onDone(false)
                }
            }
        }
    }

    fun toggleLike() {
        val post = _ui.value.post ?: return
        viewModelScope.launch {
            // The choice uses the post captured when toggleLike was called.
            val r = if (post.likedByMe) useCases.unlike(postId) else useCases.like(postId)
            if (r is ApiResult.Success) {
                _ui.update {
                    // The like count comes from the server's reply, not a local increment; on
                    // failure the post is left unchanged.
                    it.copy(
                        post = post.copy(
                            likedByMe = !post.likedByMe,
                            likeCount = r.data
                        )
                    )
                }
            }
        }
    }

    /**
     * The result is reported only through the callback; the UI state is not changed.
     */
    fun deletePost(onDone: (Boolean) -> Unit) {
        viewModelScope.launch {
            when (val r = useCases.deletePost(postId)) {
                is ApiResult.Success -> onDone(true)
                is ApiResult.Failure -> onDone(false)
            }
        }
    }
}

/*
 * Wraps the moment API calls on the IO dispatcher and keeps an in-memory timeline of posts that
 * callers observe as a read-only StateFlow. The network methods change the timeline only when the
 * API returns Success, and they pass a Failure result back unchanged. The apply methods patch the
 * same list from incoming events without any request. Paging state is written only by
 * loadTimeline, so an append load depends on an earlier successful load having stored the cursor.
 */
package com.lantezo.app.data.repository

import com.lantezo.app.core.common.ApiResult
import com.lantezo.app.core.util.Logger
import com.lantezo.app.data.remote.MomentApi
import com.lantezo.app.data.remote.model.CommentDto
import com.lantezo.app.data.remote.model.CommentPageDto
import com.lantezo.app.data.remote.model.CreateCommentReq
import com.lantezo.app.data.remote.model.CreatePostReq
import com.lantezo.app.data.remote.model.PostDto
import com.lantezo.app.domain.model.Comment
import com.lantezo.app.domain.model.Post
import com.lantezo.app.domain.model.PostMedia
import com.lantezo.app.domain.model.toDomain
import com.lantezo.app.domain.model.toDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

class MomentRepository(
    private val api: MomentApi,
    private val ownerIdProvider: () -> String,
) {
    private val tag = "MomentRepo"

    private val _timeline = MutableStateFlow<List<Post>>(emptyList())
    val timeline: StateFlow<List<Post>> = _timeline.asStateFlow()

    /**
     * Cursor from the last successful timeline load. It stays null until that load, and a null
     * cursor is sent as an empty string.
     */
    private var nextCursor: String? = null
    private var hasMorePages: Boolean = false

    suspend fun loadTimeline(limit: Int = 20, append: Boolean = false): ApiResult<Unit> =
        withContext(Dispatchers.IO) {
            // A blank owner id fails with code "NO_OWNER" before any request is made.
            if (ownerIdProvider().isBlank()) return@withContext ApiResult.Failure("NO_OWNER", "未登录")
            // A fresh load (append=false) ignores the stored cursor so that the first page is
            // requested.
            val cursor = if (append) nextCursor else null
            when (val r = api.timeline(cursor.orEmpty(), limit)) {
                is ApiResult.Success -> {
                    val page = r.data
                    val posts = page.items.map { it.toDomain() }
                    // On append the lists are joined, and distinctBy keeps the first copy of each
                    // id, so an older entry wins. For example, current [a,b] plus page [b,c] gives
                    // [a,b,c] with the old b.
                    _timeline.update { current ->
                        (if (append) current + posts else posts).distinctBy { it.id }
                    }
                    // Paging state changes only on success, so a failed load keeps the previous
                    // cursor and flag.
                    nextCursor = page.nextCursor
                    hasMorePages = page.hasMore
                    Logger.i(tag, "时间线刷新 ${posts.size} 条 append=$append")
                    ApiResult.Success(Unit)
                }
                is ApiResult.Failure -> r
            }
        }

    /**
     * Returns false until a successful load reports more pages.
     */
    fun hasMorePages(): Boolean = hasMorePages

    suspend fun createPost(
        content: String,
        visibility: String,
        images: List<String> = emptyList(),
        media: List<PostMedia> = emptyList(),
    ): ApiResult<Post> = withContext(Dispatchers.IO) {
        val req = CreatePostReq(
            content = content,
            images = images,
            media = media.map { it.toDto() },
            visibility = visibility,
        )
        when (val r = api.createPost(req)) {
            is ApiResult.Success -> {
                val post = r.data.toDomain()
                // The new post goes to the front, and any entry with the same id is dropped so the
                // post appears once.
                _timeline.update { list -> listOf(post) + list.filterNot { it.id == post.id } }
                ApiResult.Success(post)
            }
            is ApiResult.Failure -> r
        }
    }

    suspend fun deletePost(id: String): ApiResult<Unit> = withContext(Dispatchers.IO) {
        when (val r = api.deletePost(id)) {
            is ApiResult.Success -> {
                _timeline.update { list -> list.filterNot { it.id == id } }
                ApiResult.Success(Unit)
            }
            is ApiResult.Failure -> r
        }
    }

    suspend fun like(id: String): ApiResult<Int> = withContext(Dispatchers.IO) {
        when (val r = api.like(id)) {
            is ApiResult.Success -> {
                // The server's count replaces the local one, and likedByMe becomes true (false in
                // unlike).
                updateLike(id, r.data.likeCount, liked = true)
                ApiResult.Success(r.data.likeCount)
            }
            is ApiResult.Failure -> r
        }
    }

    suspend fun unlike(id: String): ApiResult<Int> = withContext(Dispatchers.IO) {
        when (val r = api.unlike(id)) {
            is ApiResult.Success -> {
                updateLike(id, r.data.likeCount, liked = false)
                ApiResult.Success(r.data.likeCount)
            }
            is ApiResult.Failure -> r
        }
    }

    suspend fun loadComments(postId: String, cursor: String?, limit: Int = 50): ApiResult<CommentPageDto> =
        withContext(Dispatchers.IO) {
            // Comments are not cached, and the page is returned exactly as the API gives it.
            api.comments(postId, cursor.orEmpty(), limit)
        }

    suspend fun createComment(
        postId: String,
        content: String,
        replyToUserId: String? = null,
        mentions: List<String>? = null,
    ): ApiResult<Comment> = withContext(Dispatchers.IO) {
        val req = CreateCommentReq(content = content, replyToUserId = replyToUserId, mentions = mentions)
        when (val r = api.createComment(postId, req)) {
            is ApiResult.Success -> {
                val comment = r.data.toDomain()
                _timeline.update { list ->
                    list.map {
                        // Adds one to the local count, whereas applyPostCommented takes the count
                        // from the event.
                        if (it.id == postId) it.copy(commentCount = it.commentCount + 1) else it
                    }
                }
                ApiResult.Success(comment)
            }
            is ApiResult.Failure -> r
        }
    }

    fun applyPostNew(dto: PostDto) {
        val post = dto.toDomain()
        // Uses the same front-insert and de-duplication as createPost, so an event for a post
        // created locally does not duplicate it.
        _timeline.update { list -> listOf(post) + list.filterNot { it.id == post.id } }
    }

    fun applyPostDeleted(postId: String) {
        _timeline.update { list -> list.filterNot { it.id == postId } }
    }

    /**
     * Null keeps each post's likedByMe as it was, so these events change only the count. The liked
     * and unliked events behave the same way.
     */
    fun applyPostLiked(postId: String, likeCount: Int) = updateLike(postId, likeCount, null)
    fun applyPostUnliked(postId: String, likeCount: Int) = updateLike(postId, likeCount, null)

    fun applyPostCommented(postId: String, comment: CommentDto, commentCount: Int) {
        _timeline.update { list ->
            list.map {
                // The event's count overwrites the local one, and the comment itself is not
                // stored.
                if (it.id == postId) it.copy(commentCount = commentCount) else it
            }
        }
    }

    fun applyPostMention(postId: String, commentId: String, fromUserId: String, mentionedUserId: String, content: String) {
        // Only logs the event and leaves the timeline unchanged.
        Logger.i(tag, "POST_MENTION postId=$postId from=$fromUserId")
    }

    private fun updateLike(postId: String, likeCount: Int, liked: Boolean?) {
        _timeline.update { list ->
            list.map {
                // A post id not in the list leaves the list unchanged, so events for posts that
                // are not loaded are ignored.
                if (it.id == postId) it.copy(likeCount = likeCount, likedByMe = liked ?: it.likedByMe) else it
            }
        }
    }
}

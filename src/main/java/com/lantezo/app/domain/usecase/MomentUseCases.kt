/*
 * Groups the moments feed operations, each a direct call into MomentRepository, covering timeline
 * paging, posts, likes and comments.
 */
package com.lantezo.app.domain.usecase

import com.lantezo.app.data.repository.MomentRepository
import com.lantezo.app.domain.model.PostMedia

/**
 * 朋友圈 UseCases 聚合。
 */
class MomentUseCases(private val repo: MomentRepository) {
    suspend fun timeline(limit: Int, append: Boolean) = repo.loadTimeline(limit, append)
    /**
     * Not a suspend function, unlike the others here; it answers straight from the repository.
     */
    fun hasMore(): Boolean = repo.hasMorePages()
    suspend fun createPost(content: String, visibility: String, images: List<String> = emptyList(), media: List<PostMedia> = emptyList()) = repo.createPost(content, visibility, images, media)
    suspend fun deletePost(id: String) = repo.deletePost(id)
    suspend fun like(id: String) = repo.like(id)
    suspend fun unlike(id: String) = repo.unlike(id)
    /**
     * Comments page by a nullable cursor string, while the timeline pages by an append flag.
     */
    suspend fun comments(postId: String, cursor: String?, limit: Int) = repo.loadComments(postId, cursor, limit)
    suspend fun comment(postId: String, content: String, replyToUserId: String? = null, mentions: List<String>? = null) =
        repo.createComment(postId, content, replyToUserId, mentions)
}

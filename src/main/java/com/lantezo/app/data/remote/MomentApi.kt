/*
 * Wraps the moments endpoints for cursor-paged timeline and comment reads, post creation and
 * deletion, and liking, with each method making a single HttpClient call that returns an
 * ApiResult.
 */
package com.lantezo.app.data.remote

import com.lantezo.app.core.common.ApiResult
import com.lantezo.app.data.remote.model.CommentDto
import com.lantezo.app.data.remote.model.CommentPageDto
import com.lantezo.app.data.remote.model.CreateCommentReq
import com.lantezo.app.data.remote.model.CreatePostReq
import com.lantezo.app.data.remote.model.LikeResultDto
import com.lantezo.app.data.remote.model.OkData
import com.lantezo.app.data.remote.model.PostDto
import com.lantezo.app.data.remote.model.PostPageDto

/** 朋友圈接口 */
class MomentApi(private val http: HttpClient) {

    /**
     * Unlike MessageApi, cursor and limit are always put in the query, so every caller must pass a
     * cursor string.
     */
    suspend fun timeline(cursor: String, limit: Int): ApiResult<PostPageDto> =
        http.get("/api/posts", mapOf("cursor" to cursor, "limit" to limit.toString()))

    suspend fun createPost(req: CreatePostReq): ApiResult<PostDto> = http.post("/api/posts", req)

    suspend fun deletePost(id: String): ApiResult<OkData> = http.delete("/api/posts/$id")

    /**
     * like and unlike share one path and differ only in POST versus DELETE, and both return a
     * LikeResultDto.
     */
    suspend fun like(id: String): ApiResult<LikeResultDto> = http.post("/api/posts/$id/like")

    suspend fun unlike(id: String): ApiResult<LikeResultDto> = http.delete("/api/posts/$id/like")

    suspend fun comments(id: String, cursor: String, limit: Int): ApiResult<CommentPageDto> =
        http.get("/api/posts/$id/comments", mapOf("cursor" to cursor, "limit" to limit.toString()))

    /**
     * The request body goes to post here, while like calls post with the path alone.
     */
    suspend fun createComment(id: String, req: CreateCommentReq): ApiResult<CommentDto> =
        http.post("/api/posts/$id/comments", req)
}

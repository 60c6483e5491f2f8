package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/** 某动态被评论的事件，带新评论与最新评论数。 */
data class PostCommentedEvent(
    @SerializedName("postId") val postId: String,
    @SerializedName("comment") val comment: CommentDto,
    @SerializedName("commentCount") val commentCount: Int,
)

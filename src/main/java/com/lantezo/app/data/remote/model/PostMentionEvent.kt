package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/** 评论中 @ 了某用户的事件。 */
data class PostMentionEvent(
    @SerializedName("postId") val postId: String,
    @SerializedName("commentId") val commentId: String,
    @SerializedName("fromUserId") val fromUserId: String,
    @SerializedName("mentionedUserId") val mentionedUserId: String,
    @SerializedName("content") val content: String,
)

package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/** 动态被点赞 / 取消点赞的事件，带最新点赞数。 */
data class PostLikeEvent(
    @SerializedName("postId") val postId: String,
    @SerializedName("likeCount") val likeCount: Int,
)

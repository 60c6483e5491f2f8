package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * 创建评论请求。
 *
 * - 直接评论帖子：不传 replyToUserId
 * - 回复评论：传 replyToUserId
 * - 提及用户：传 mentions[]
 */
data class CreateCommentReq(
    @SerializedName("content")           val content: String,
    @SerializedName("replyToUserId")     val replyToUserId: String? = null,
    @SerializedName("mentions")          val mentions: List<String>? = null
)

package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * 会话列表响应体。
 *
 * 字段：
 *  - items    ：会话列表。
 *  - hasMore  ：是否还有更多会话。
 *  - serverTime：服务器时间戳。
 */
data class ConversationListDto(
    @SerializedName("items")
    val items: List<ConversationDto> = emptyList(),
    @SerializedName("hasMore")
    val hasMore: Boolean = false,
    @SerializedName("serverTime")
    val serverTime: Long = 0L,
)

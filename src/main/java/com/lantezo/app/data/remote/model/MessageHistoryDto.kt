package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * 历史消息分页结果。`nextBeforeSeq` 为下一页的起点。
 */
data class MessageHistoryDto(
    @SerializedName("items") val items: List<MessageDto> = emptyList(),
    @SerializedName("hasMore") val hasMore: Boolean = false,
    @SerializedName("nextBeforeSeq") val nextBeforeSeq: Long? = null,
)

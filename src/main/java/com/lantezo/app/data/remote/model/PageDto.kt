package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/** Cursor 分页响应。 */
data class PageDto<T>(
    @SerializedName("items") val items: List<T> = emptyList(),
    @SerializedName("hasMore") val hasMore: Boolean = false,
    @SerializedName("next_cursor") val nextCursor: String? = null,
)

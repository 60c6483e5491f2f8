package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/** 动态时间线分页。 */
data class PostPageDto(
    @SerializedName("items") val items: List<PostDto> = emptyList(),
    @SerializedName("nextCursor") val nextCursor: String? = null,
    @SerializedName("hasMore") val hasMore: Boolean = false,
)

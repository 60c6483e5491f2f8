/*
 * A page of comments with a cursor string and a flag, which default to an empty list, null and
 * false.
 */
package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

data class CommentPageDto(
    @SerializedName("items") val items: List<CommentDto> = emptyList(),
    @SerializedName("nextCursor") val nextCursor: String? = null,
    @SerializedName("hasMore") val hasMore: Boolean = false
)

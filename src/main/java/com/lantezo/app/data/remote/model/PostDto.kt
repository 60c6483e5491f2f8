package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/** 朋友圈动态。 */
data class PostDto(
    @SerializedName("id") val id: String,
    @SerializedName("author") val author: AuthorDto,
    @SerializedName("content") val content: String,
    @SerializedName("images") val images: List<String> = emptyList(),
    @SerializedName("media") val media: List<PostMediaDto> = emptyList(),
    @SerializedName("visibility") val visibility: String? = null,
    @SerializedName("createdAt") val createdAt: Long,
    @SerializedName("likeCount") val likeCount: Int = 0,
    @SerializedName("likedByMe") val likedByMe: Boolean = false,
    @SerializedName("commentCount") val commentCount: Int = 0,
    @SerializedName("lastComments") val lastComments: List<LastCommentDto> = emptyList(),
)

package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * 创建动态请求
 */
data class CreatePostReq(
    @SerializedName("content")    val content: String,
    @SerializedName("images")     val images: List<String> = emptyList(),
    @SerializedName("media")      val media: List<PostMediaDto> = emptyList(),
    @SerializedName("visibility") val visibility: String
)

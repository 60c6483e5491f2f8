package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/** 动态媒体：type 为 "image" 或 "video"；视频的封面放在 thumbKey。 */
data class PostMediaDto(
    @SerializedName("type") val type: String,
    @SerializedName("key") val key: String,
    @SerializedName("thumbKey") val thumbKey: String? = null,
    @SerializedName("width") val width: Int? = null,
    @SerializedName("height") val height: Int? = null,
    @SerializedName("durationMs") val durationMs: Long? = null,
)

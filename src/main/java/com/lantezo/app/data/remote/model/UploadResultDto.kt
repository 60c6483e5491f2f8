package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/** 文件上传结果（POST /api/uploads）。 */
data class UploadResultDto(
    @SerializedName("key") val key: String,
    @SerializedName("name") val name: String,
    @SerializedName("mime") val mime: String,
    @SerializedName("size") val size: Long,
    @SerializedName("width") val width: Int? = null,
    @SerializedName("height") val height: Int? = null,
    @SerializedName("durationMs") val durationMs: Long? = null,
    @SerializedName("thumbKey") val thumbKey: String? = null,
)

package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/** 消息附件（上传后得到的服务端 key 及元数据）。 */
data class AttachmentDto(
    @SerializedName("key") val key: String,
    @SerializedName("name") val name: String,
    @SerializedName("mime") val mime: String,
    @SerializedName("size") val size: Long,
    @SerializedName("width") val width: Int? = null,
    @SerializedName("height") val height: Int? = null,
    @SerializedName("durationMs") val durationMs: Long? = null,
    @SerializedName("thumbKey") val thumbKey: String? = null,
    @SerializedName("checksum") val checksum: String? = null,
)

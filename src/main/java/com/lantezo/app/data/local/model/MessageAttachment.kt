package com.lantezo.app.data.local.model

import com.google.gson.annotations.SerializedName

/**
 * 消息附件。
 *
 * isImage / isVoice / isVideo 依据 MIME 前缀判断。
 */
data class MessageAttachment(
    /** 服务端 key */
    @SerializedName("key")
    val key: String,
    /** 文件名 */
    @SerializedName("name")
    val name: String,
    /** MIME 类型，如 image/png、image/jpeg、audio/aac */
    @SerializedName("mime")
    val mime: String,
    /** 文件大小 */
    @SerializedName("size")
    val size: Long,
    /** 宽度，可空 */
    @SerializedName("width")
    val width: Int? = null,
    /** 高度，可空 */
    @SerializedName("height")
    val height: Int? = null,
    /** 时长(ms)，可空 */
    @SerializedName("duration_ms")
    val durationMs: Long? = null,
    /** 缩略图 key（可空） */
    @SerializedName("thumb_key")
    val thumbKey: String? = null,
    /** 校验和（可空） */
    @SerializedName("checksum")
    val checksum: String? = null,
    /** 本地 URI（可空） */
    @SerializedName("local_uri")
    val localUri: String? = null,
    /** 上传进度，默认 100 */
    @SerializedName("upload_progress")
    val uploadProgress: Int = 100
) {
    /** 便捷：是否图片 */
    val isImage: Boolean get() = mime.startsWith("image/")
    /** 便捷：是否语音 */
    val isVoice: Boolean get() = mime.startsWith("audio/")
    /** 便捷：是否视频 */
    val isVideo: Boolean get() = mime.startsWith("video/")
}

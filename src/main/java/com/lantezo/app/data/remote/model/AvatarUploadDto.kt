package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/** 头像上传结果。 */
data class AvatarUploadDto(
    @SerializedName("key") val key: String,
)

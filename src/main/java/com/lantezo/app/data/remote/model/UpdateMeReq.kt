package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/** 更新自身资料请求；为 null 的字段不发送。 */
data class UpdateMeReq(
    @SerializedName("nickname") val nickname: String? = null,
    @SerializedName("bio") val bio: String? = null,
    @SerializedName("avatarKey") val avatarKey: String? = null,
)

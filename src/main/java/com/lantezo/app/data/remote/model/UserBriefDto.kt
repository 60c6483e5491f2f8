package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/** 好友申请两端的用户简要信息。 */
data class UserBriefDto(
    @SerializedName("id") val id: String,
    @SerializedName("nickname") val nickname: String,
    @SerializedName("avatarKey") val avatarKey: String? = null,
)

package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/** 当前账号的用户信息。 */
data class UserDto(
    @SerializedName("id") val id: String,
    @SerializedName("username") val username: String,
    @SerializedName("nickname") val nickname: String,
    @SerializedName("avatarKey") val avatarKey: String? = null,
    @SerializedName("bio") val bio: String? = null,
    @SerializedName("status") val status: String? = null,
    @SerializedName("lastSeenAt") val lastSeenAt: Long? = null,
)

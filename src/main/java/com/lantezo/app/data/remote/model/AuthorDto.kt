package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/** 动态作者。 */
data class AuthorDto(
    @SerializedName("id") val id: String,
    @SerializedName("username") val username: String,
    @SerializedName("nickname") val nickname: String,
    @SerializedName("avatarKey") val avatarKey: String? = null,
)

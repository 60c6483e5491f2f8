package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * 登录 / 注册 / 刷新结果。[expiresIn] 单位为秒。
 */
data class AuthResultDto(
    @SerializedName("accessToken") val accessToken: String,
    @SerializedName("refreshToken") val refreshToken: String,
    @SerializedName("expiresIn") val expiresIn: Long,
    @SerializedName("user") val user: UserDto? = null,
)

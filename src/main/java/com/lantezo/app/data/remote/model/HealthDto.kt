package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

// 健康检查
data class HealthDto(
    @SerializedName("status") val status: String,
    @SerializedName("uptime") val uptime: Long = 0,
    @SerializedName("connections") val connections: Int = 0,
    @SerializedName("version") val version: String? = null,
    @SerializedName("serverTime") val serverTime: Long = 0
)

package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * 通用响应包裹：`{ok, code, message, data}`。
 */
data class ApiResp<T>(
    @SerializedName("ok") val ok: Boolean,
    @SerializedName("code") val code: String? = null,
    @SerializedName("message") val message: String? = null,
    @SerializedName("data") val data: T? = null,
)

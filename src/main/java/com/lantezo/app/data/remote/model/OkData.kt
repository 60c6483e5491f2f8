package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/** 无 payload 的成功响应。 */
data class OkData(
    @SerializedName("ok") val ok: Boolean = true,
)

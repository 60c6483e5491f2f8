package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * WebSocket error 事件 payload
 *
 * 注意：code 是字符串，不是数字。
 */
data class ErrorEvent(
    @SerializedName("code")        val code: String,
    @SerializedName("message")     val message: String? = null,
    @SerializedName("clientMsgId") val clientMsgId: String? = null,
    @SerializedName("reqId")       val reqId: String? = null,
    @SerializedName("fatal")       val fatal: Boolean = false
)

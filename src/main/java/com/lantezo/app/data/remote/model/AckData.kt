package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * 消息确认载荷：`{clientMsgId, seq, msgId, conversationId, serverTs}`。
 */
data class AckData(
    @SerializedName("clientMsgId") val clientMsgId: String,
    @SerializedName("seq") val seq: Long,
    @SerializedName("msgId") val msgId: String,
    @SerializedName("conversationId") val conversationId: String,
    @SerializedName("serverTs") val serverTs: Long,
)

package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/** 会话里的一条消息被其发送者撤回的事件；conversationId 为接收方视角的会话 id。 */
data class MessageRecallEvent(
    @SerializedName("conversationId") val conversationId: String,
    @SerializedName("msgSeq") val msgSeq: Long,
)

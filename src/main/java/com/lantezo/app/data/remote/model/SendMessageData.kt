package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/** Payload for sending a message. */
data class SendMessageData(
    @SerializedName("clientMsgId")
    val clientMsgId: String,
    @SerializedName("conversationId")
    val conversationId: String,
    @SerializedName("conversationType")
    val conversationType: String,
    @SerializedName("contentType")
    val contentType: String,
    @SerializedName("text")
    val text: String? = null,
    @SerializedName("attachment")
    val attachment: AttachmentDto? = null,
    @SerializedName("replyToSeq")
    val replyToSeq: Long? = null,
    @SerializedName("mentions")
    val mentions: List<String>? = null,
    @SerializedName("createdAt")
    val createdAt: Long = 0,
)

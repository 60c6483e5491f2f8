/*
 * Gson-mapped message record identified by a numeric seq and a string msgId, with optional client
 * id, avatar, text, attachment and reply seq.
 */
package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * Fields with defaults (clientMsgId, senderAvatar, text, attachment, replyToSeq, recalled) may be
 * left out when building one in Kotlin; the others must be passed.
 */
data class MessageDto(
    @SerializedName("seq") val seq: Long,
    @SerializedName("msgId") val msgId: String,
    @SerializedName("clientMsgId") val clientMsgId: String? = null,
    @SerializedName("conversationId") val conversationId: String,
    @SerializedName("conversationType") val conversationType: String,
    @SerializedName("senderId") val senderId: String,
    @SerializedName("senderNickname") val senderNickname: String,
    @SerializedName("senderAvatar") val senderAvatar: String? = null,
    @SerializedName("contentType") val contentType: String,
    @SerializedName("text") val text: String? = null,
    @SerializedName("attachment") val attachment: AttachmentDto? = null,
    @SerializedName("replyToSeq") val replyToSeq: Long? = null,
    @SerializedName("recalled") val recalled: Boolean = false,
    @SerializedName("createdAt") val createdAt: Long,
)

/*
 * Gson model of one conversation summary: ids, title, avatar key, last-message preview and time,
 * last sequence, unread count and mute flag.
 */
package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * A missing unread or muted still reads as 0 and false, because Gson's constructor-less creation
 * leaves JVM defaults that match these Kotlin defaults.
 */
data class ConversationDto(
    @SerializedName("convId") val convId: String,
    @SerializedName("type") val type: String,
    @SerializedName("peerId") val peerId: String? = null,
    @SerializedName("groupId") val groupId: String? = null,
    @SerializedName("title") val title: String,
    @SerializedName("avatarKey") val avatarKey: String? = null,
    @SerializedName("lastMsgText") val lastMsgText: String? = null,
    @SerializedName("lastMsgAt") val lastMsgAt: Long? = null,
    @SerializedName("lastSeq") val lastSeq: Long? = null,
    @SerializedName("unread") val unread: Int = 0,
    @SerializedName("muted") val muted: Boolean = false
)

/*
 * Gson shape of one comment: author, text, creation time, an optional reply target given as a user
 * object or only an id, and mention strings.
 */
package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

data class CommentDto(
    @SerializedName("id") val id: String,
    @SerializedName("user") val user: CommentUserDto,
    @SerializedName("content") val content: String,
    @SerializedName("replyToUser") val replyToUser: CommentUserDto? = null,
    @SerializedName("replyToUserId") val replyToUserId: String? = null,
    @SerializedName("mentions") val mentions: List<String>? = null,
    @SerializedName("createdAt") val createdAt: Long
)

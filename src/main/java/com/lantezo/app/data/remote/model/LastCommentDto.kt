/*
 * Gson model of a comment with its author, text and creation time; replyToUser is null when the
 * comment answers no one.
 */
package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

data class LastCommentDto(
    @SerializedName("id") val id: String,
    @SerializedName("user") val user: CommentUserDto,
    @SerializedName("content") val content: String,
    @SerializedName("replyToUser") val replyToUser: CommentUserDto? = null,
    @SerializedName("createdAt") val createdAt: Long
)

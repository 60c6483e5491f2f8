/*
 * Minimal user reference embedded in comments: id, nickname and an optional avatar key.
 */
package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

data class CommentUserDto(
    @SerializedName("id") val id: String,
    @SerializedName("nickname") val nickname: String,
    @SerializedName("avatarKey") val avatarKey: String? = null
)

/*
 * Describes one group member from JSON: the user id and nickname, plus an optional avatar key,
 * role and per-group nickname.
 */
package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

data class GroupMemberDto(
    @SerializedName("userId") val userId: String,
    @SerializedName("nickname") val nickname: String,
    @SerializedName("avatarKey") val avatarKey: String? = null,
    @SerializedName("role") val role: String? = null,
    @SerializedName("nicknameInGroup") val nicknameInGroup: String? = null
)

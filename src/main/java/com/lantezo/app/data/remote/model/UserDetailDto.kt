package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * 用户详情。[relation] 取 [SearchUserDto] 的 RELATION_* 值。
 */
data class UserDetailDto(
    @SerializedName("id") val id: String,
    @SerializedName("username") val username: String,
    @SerializedName("nickname") val nickname: String,
    @SerializedName("avatarKey") val avatarKey: String? = null,
    @SerializedName("bio") val bio: String? = null,
    @SerializedName("status") val status: String? = null,
    @SerializedName("lastSeenAt") val lastSeenAt: Long? = null,
    @SerializedName("relation") val relation: String? = null,
)

package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

// ==================== 群组列表 ====================

data class GroupBriefDto(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("avatarKey") val avatarKey: String? = null,
    @SerializedName("memberCount") val memberCount: Int = 0,
    @SerializedName("lastMsgAt") val lastMsgAt: Long? = null
)

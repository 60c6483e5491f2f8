package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

// ==================== 最近申请列表 ====================

data class FriendRequestItemDto(
    @SerializedName("id") val id: String,
    @SerializedName("from") val from: UserBriefDto,
    @SerializedName("to") val to: UserBriefDto,
    @SerializedName("message") val message: String? = null,
    @SerializedName("status") val status: String? = null,
    @SerializedName("createdAt") val createdAt: Long? = null
)

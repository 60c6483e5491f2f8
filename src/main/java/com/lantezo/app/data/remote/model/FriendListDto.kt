package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * 联系人列表响应体。
 */
data class FriendListDto(
    @SerializedName("items")
    val items: List<FriendDto> = emptyList(),
)

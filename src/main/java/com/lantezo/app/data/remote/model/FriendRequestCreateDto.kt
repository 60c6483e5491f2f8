package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/** 发送好友申请返回的 data */
data class FriendRequestCreateDto(
    @SerializedName("request")
    val request: FriendRequestDto
)

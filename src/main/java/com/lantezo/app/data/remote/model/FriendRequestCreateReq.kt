package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * 发送好友申请请求 body
 */
data class FriendRequestCreateReq(
    @SerializedName("toUserId")
    val toUserId: String,
    @SerializedName("message")
    val message: String? = null
)

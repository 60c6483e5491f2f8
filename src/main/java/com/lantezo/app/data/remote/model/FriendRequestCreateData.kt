package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * 发送好友申请 写操作 data
 */
data class FriendRequestCreateData(
    @SerializedName("toUserId")
    val toUserId: String,
    @SerializedName("message")
    val message: String? = null
)

package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * 处理好友申请 写操作 data
 */
data class FriendRequestHandleData(
    @SerializedName("requestId")
    val requestId: String
)

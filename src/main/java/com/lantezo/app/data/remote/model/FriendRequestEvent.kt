/*
 * Gson-mapped friend request event that carries the sender's nickname and avatar; createdAt falls
 * back to 0L when the JSON lacks it.
 */
package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * 好友申请相关事件
 * action: created | accepted | rejected
 */
data class FriendRequestEvent(
    @SerializedName("action")
    val action: String,
    @SerializedName("requestId")
    val requestId: String,
    @SerializedName("fromUserId")
    val fromUserId: String,
    @SerializedName("fromNickname")
    val fromNickname: String? = null,
    @SerializedName("fromAvatar")
    val fromAvatar: String? = null,
    @SerializedName("toUserId")
    val toUserId: String,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("createdAt")
    val createdAt: Long = 0L
) {
    /**
     * Compare action against these constants, since it arrives as a plain string and unknown
     * values are not rejected here.
     */
    companion object {
        const val ACTION_CREATED = "created"
        const val ACTION_ACCEPTED = "accepted"
        const val ACTION_REJECTED = "rejected"
    }
}

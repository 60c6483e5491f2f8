/*
 * Gson-mapped friend request record; id, fromUserId and toUserId are declared non-null, while
 * message, status and createdAt may be null.
 */
package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

data class FriendRequestDto(
    @SerializedName("id")
    val id: String,
    @SerializedName("fromUserId")
    val fromUserId: String,
    @SerializedName("toUserId")
    val toUserId: String,
    @SerializedName("message")
    val message: String? = null,
    @SerializedName("status")
    val status: String? = null,
    @SerializedName("createdAt")
    val createdAt: Long? = null
)

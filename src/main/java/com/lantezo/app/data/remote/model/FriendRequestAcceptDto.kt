/*
 * Gson-mapped accept result; friend and conversationId stay null when the JSON omits them.
 */
package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

data class FriendRequestAcceptDto(
    @SerializedName("friend")
    val friend: FriendDto? = null,
    @SerializedName("conversationId")
    val conversationId: String? = null
)

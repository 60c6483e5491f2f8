/*
 * Holds friend request items parsed from the "items" JSON key.
 */
package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

data class FriendRequestListDto(
    @SerializedName("items") val items: List<FriendRequestItemDto> = emptyList()
)

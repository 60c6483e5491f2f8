/*
 * Gson-mapped holder for one optional "limit" value, null by default.
 */
package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

data class FriendRequestListData(
    @SerializedName("limit") val limit: Int? = null
)

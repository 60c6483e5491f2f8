package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/** Payload for a conversations sync request. */
data class SyncConversationsData(
    @SerializedName("limit")
    val limit: Int? = null,
    @SerializedName("updatedAfter")
    val updatedAfter: Long? = null,
)

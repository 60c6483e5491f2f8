package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/** Payload for a contacts sync request. */
data class SyncContactsData(
    @SerializedName("version")
    val version: Long? = null,
    @SerializedName("includeGroups")
    val includeGroups: Boolean? = null,
)

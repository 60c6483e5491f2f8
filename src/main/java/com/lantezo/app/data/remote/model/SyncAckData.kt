package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/** Sync acknowledgement payload. */
data class SyncAckData(
    @SerializedName("lastSeq")
    val lastSeq: Long,
)

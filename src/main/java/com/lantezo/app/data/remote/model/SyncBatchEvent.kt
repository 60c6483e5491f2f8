package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/** A batch of synced messages. */
data class SyncBatchEvent(
    @SerializedName("messages")
    val messages: List<MessageDto> = emptyList(),
    @SerializedName("hasMore")
    val hasMore: Boolean = false,
    @SerializedName("nextSinceSeq")
    val nextSinceSeq: Long = 0,
)

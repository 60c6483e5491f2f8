package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/** Payload for a messages sync request. */
data class SyncMessagesData(
    @SerializedName("conversationId")
    val conversationId: String,
    @SerializedName("beforeSeq")
    val beforeSeq: Long? = null,
    @SerializedName("afterSeq")
    val afterSeq: Long? = null,
    @SerializedName("limit")
    val limit: Int? = null,
)

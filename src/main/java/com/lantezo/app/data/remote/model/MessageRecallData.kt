/*
 * Gson-mapped payload holding a single message sequence number under msgSeq.
 */
package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

data class MessageRecallData(
    @SerializedName("msgSeq") val msgSeq: Long,
)

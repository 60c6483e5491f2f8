/*
 * Gson-mapped payload holding a list of message sequence numbers under msgSeqs.
 */
package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

data class MessageAckData(
    @SerializedName("msgSeqs") val msgSeqs: List<Long>,
)

/*
 * Gson payload marking a conversation as read up to the message sequence number upToSeq.
 */
package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

data class ReadReceiptData(
  @SerializedName("conversationId") val conversationId: String,
  @SerializedName("upToSeq") val upToSeq: Long,
)

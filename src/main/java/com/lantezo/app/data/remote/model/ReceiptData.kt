/*
 * Gson payload for a receipt event, where type names the receipt kind, msgSeqs lists the affected
 * message sequence numbers and byUserId names the user.
 */
package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

data class ReceiptData(
  @SerializedName("conversationId") val conversationId: String? = null,
  @SerializedName("type") val type: String,
  @SerializedName("msgSeqs") val msgSeqs: List<Long> = emptyList(),
  @SerializedName("byUserId") val byUserId: String? = null,
)

/*
 * Outer shape of a server-to-client message, in which type names the payload kind and ts carries a
 * timestamp. reqId is optional, and data stays a raw JsonObject for parsing later.
 */
package com.lantezo.app.data.remote.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class S2CEnvelope(
  @SerializedName("type") val type: String,
  @SerializedName("ts") val ts: Long,
  @SerializedName("reqId") val reqId: String? = null,
  @SerializedName("data") val data: JsonObject? = null,
)

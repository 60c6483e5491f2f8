/*
 * Gson-mapped wrapper holding a type string, sequence number, timestamp, optional request id and
 * optional raw JSON payload.
 */
package com.lantezo.app.data.remote.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class C2SEnvelope(
    @SerializedName("type") val type: String,
    @SerializedName("seq") val seq: Long,
    @SerializedName("ts") val ts: Long,
    @SerializedName("reqId") val reqId: String? = null,
    @SerializedName("data") val data: JsonObject? = null
)

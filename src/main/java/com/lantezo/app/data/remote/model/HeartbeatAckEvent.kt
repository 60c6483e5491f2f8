/*
 * Gson model for a heartbeat acknowledgement: a t value plus serverTime, both Long.
 */
package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

data class HeartbeatAckEvent(
    @SerializedName("t") val t: Long,
    @SerializedName("serverTime") val serverTime: Long
)

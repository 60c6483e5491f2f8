/*
 * Gson model for a heartbeat payload carrying a single Long under the key t.
 */
package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

data class HeartbeatData(
    @SerializedName("t") val t: Long
)

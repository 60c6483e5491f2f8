/*
 * Gson payload giving a user's presence status, with lastSeenAt left null when the field is
 * absent.
 */
package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

data class PresenceEvent(
  @SerializedName("userId") val userId: String,
  @SerializedName("status") val status: String,
  @SerializedName("lastSeenAt") val lastSeenAt: Long? = null,
)

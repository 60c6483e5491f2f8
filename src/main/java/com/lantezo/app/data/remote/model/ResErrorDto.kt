/*
 * Error body with a required code and an optional human-readable message.
 */
package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

data class ResErrorDto(
  @SerializedName("code") val code: String,
  @SerializedName("message") val message: String? = null,
)

/*
 * Gson response wrapper in which ok flags success, data holds an untyped JSON object and error
 * holds the failure details.
 */
package com.lantezo.app.data.remote.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class ResData(
  @SerializedName("ok") val ok: Boolean,
  @SerializedName("data") val data: JsonObject? = null,
  @SerializedName("error") val error: ResErrorDto? = null,
)

/*
 * Gson request body carrying a refresh token under the key refreshToken.
 */
package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

data class RefreshReq(
  @SerializedName("refreshToken") val refreshToken: String,
)

/*
 * Gson request body for registration, sending username, password and nickname under the same JSON
 * keys.
 */
package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

data class RegisterReq(
  @SerializedName("username") val username: String,
  @SerializedName("password") val password: String,
  @SerializedName("nickname") val nickname: String,
)

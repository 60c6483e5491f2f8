/*
 * Gson request body with username, password and deviceId required; deviceName is optional and
 * defaults to null.
 */
package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

data class LoginReq(
    @SerializedName("username") val username: String,
    @SerializedName("password") val password: String,
    @SerializedName("deviceId") val deviceId: String,
    @SerializedName("deviceName") val deviceName: String? = null
)

/*
 * Gson request body whose only field, deviceId, is optional and defaults to null.
 */
package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

data class LogoutReq(
    @SerializedName("deviceId") val deviceId: String? = null
)

package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/** auth 帧 payload；sinceSeq 为空时不携带。 */
data class AuthData(
    @SerializedName("token") val token: String,
    @SerializedName("deviceId") val deviceId: String,
    @SerializedName("clientVersion") val clientVersion: String,
    @SerializedName("sinceSeq") val sinceSeq: Long? = null,
)

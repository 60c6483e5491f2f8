package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/** auth_ok：握手成功，带服务端最新 seq、未读总数与服务端时间。 */
data class AuthOkEvent(
    @SerializedName("userId") val userId: String,
    @SerializedName("lastSeq") val lastSeq: Long,
    @SerializedName("unreadTotal") val unreadTotal: Int,
    @SerializedName("serverTime") val serverTime: Long,
)

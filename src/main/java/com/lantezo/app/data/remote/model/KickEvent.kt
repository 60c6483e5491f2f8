/*
 * Gson model for a forced-logout event; message is optional, and reason is a plain String, so it
 * may hold codes beyond the listed constants.
 */
package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * kick：被强制下线。
 * [reason] 字段标识原因代码：
 * - "banned" — 账号被封禁
 * - "server_restart" — 服务端重启
 * - "other_device_login" — 其他设备登录
 * - "protocol_mismatch" — 协议版本不匹配
 */
data class KickEvent(
    @SerializedName("reason") val reason: String,
    @SerializedName("message") val message: String? = null
) {
    /**
     * Compare reason against these constants rather than literals, since no enum maps them.
     */
    companion object {
        const val REASON_BANNED = "banned"
        const val REASON_SERVER_RESTART = "server_restart"
        const val REASON_OTHER_DEVICE_LOGIN = "other_device_login"
        const val REASON_PROTOCOL_MISMATCH = "protocol_mismatch"
    }
}

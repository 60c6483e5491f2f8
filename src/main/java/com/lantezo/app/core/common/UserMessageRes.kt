/*
 * Maps ErrorCode strings to user-facing string resource ids through an extension, plus a
 * plain-function twin that simply delegates to it. Any code not listed falls back to err_unknown.
 */
package com.lantezo.app.core.common

import androidx.annotation.StringRes
import com.lantezo.app.R

/**
 * 把错误码映射为面向用户的提示文案资源（`R.string.err_*`）；未知码归为 [R.string.err_unknown]。
 */
@StringRes
fun String.toUserMessageRes(): Int = when (this) {
    ErrorCode.INVALID_PARAM -> R.string.err_1001
    ErrorCode.UNAUTHORIZED -> R.string.err_1002
    ErrorCode.TOKEN_EXPIRED -> R.string.err_1003
    ErrorCode.FORBIDDEN -> R.string.err_1004
    ErrorCode.NOT_FOUND -> R.string.err_1005
    ErrorCode.USER_EXISTS -> R.string.err_2001
    ErrorCode.INVALID_CREDENTIALS -> R.string.err_2002
    ErrorCode.ALREADY_FRIEND -> R.string.err_3001
    ErrorCode.REQUEST_EXISTS -> R.string.err_3002
    ErrorCode.NOT_FRIEND -> R.string.err_3003
    ErrorCode.SELF_OPERATION -> R.string.err_3004
    ErrorCode.NOT_GROUP_MEMBER -> R.string.err_4001
    ErrorCode.NO_PERMISSION -> R.string.err_4002
    ErrorCode.RATE_LIMITED -> R.string.err_5001
    ErrorCode.FILE_TOO_LARGE -> R.string.err_5002
    ErrorCode.RECALL_EXPIRED -> R.string.err_5003
    ErrorCode.INTERNAL -> R.string.err_9001
    // The local transport codes get named resources rather than numbered err_ ones, and a PARSE
    // failure is shown to the user as a server error.
    ErrorCode.NETWORK -> R.string.err_network
    ErrorCode.TIMEOUT -> R.string.err_timeout
    ErrorCode.PARSE -> R.string.err_server
    else -> R.string.err_unknown
}

/** [toUserMessageRes] 的普通函数形式：`toUserMessageRes(code)`。 */
@StringRes
@JvmName("toUserMessageResOf")
fun toUserMessageRes(code: String): Int = code.toUserMessageRes()

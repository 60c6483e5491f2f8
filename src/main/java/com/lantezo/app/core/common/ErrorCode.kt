/*
 * Defines error codes as strings in a single namespace. Local conditions use LOCAL_-prefixed names
 * and server business codes are numeric strings, so the two sets cannot collide and any code can
 * be compared as a plain string.
 */
package com.lantezo.app.core.common

/**
 * 本地统一错误码（业务码为字符串）。
 * 服务端业务码与客户端本地错误码统一定义于此。
 */
object ErrorCode {
    // 成功
    const val OK = ""

    // 客户端本地
    const val NETWORK = "LOCAL_NETWORK"
    const val TIMEOUT = "LOCAL_TIMEOUT"
    const val PARSE = "LOCAL_PARSE"
    const val CANCELLED = "LOCAL_CANCELLED"
    const val UNKNOWN = "LOCAL_UNKNOWN"

    // 1xxx 通用
    const val INVALID_PARAM = "1001"
    /**
     * UNAUTHORIZED and TOKEN_EXPIRED are separate codes, which lets a caller tell them apart.
     */
    const val UNAUTHORIZED = "1002"
    const val TOKEN_EXPIRED = "1003"
    const val FORBIDDEN = "1004"
    const val NOT_FOUND = "1005"
    const val INTERNAL = "9001"

    // 2xxx 账号
    const val USER_EXISTS = "2001"
    const val INVALID_CREDENTIALS = "2002"

    // 3xxx 好友
    const val ALREADY_FRIEND = "3001"
    const val REQUEST_EXISTS = "3002" // 已存在待处理申请
    const val NOT_FRIEND = "3003"
    const val SELF_OPERATION = "3004"

    // 4xxx 群
    const val NOT_GROUP_MEMBER = "4001"
    const val NO_PERMISSION = "4002"

    // 5xxx 文件 / 撤回
    const val RATE_LIMITED = "5001"
    const val FILE_TOO_LARGE = "5002"
    const val RECALL_EXPIRED = "5003"
}

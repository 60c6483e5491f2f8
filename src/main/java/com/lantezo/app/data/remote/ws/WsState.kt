/*
 * Connection states of the socket. Reconnecting carries an attempt number and a delay in
 * milliseconds.
 */
package com.lantezo.app.data.remote.ws

sealed interface WsState {
    data object Idle : WsState
    data object Connecting : WsState
    data object Connected : WsState
    data class Disconnected(val reason: String? = null) : WsState
    data class Reconnecting(val attempt: Int, val delayMs: Long) : WsState
    data class AuthFailed(val code: String? = null, val message: String? = null) : WsState

    /**
     * 被服务端踢下线。
     */
    data class Kicked(val reason: String, val message: String? = null) : WsState
}

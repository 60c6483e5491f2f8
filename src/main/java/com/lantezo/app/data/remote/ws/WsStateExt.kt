/*
 * Boolean shortcuts over WsState. isBusy is true in both connecting states.
 */
package com.lantezo.app.data.remote.ws

val WsState.isConnected: Boolean get() = this is WsState.Connected

val WsState.isBusy: Boolean get() = this is WsState.Connecting || this is WsState.Reconnecting

/**
 * 需要跳转登录页的状态。
 */
val WsState.needLogin: Boolean get() = this is WsState.AuthFailed || this is WsState.Kicked

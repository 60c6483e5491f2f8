/*
 * Each invocation runs both shutdown calls one after another in the caller's coroutine. If
 * stopping the outbox throws, the disconnect is skipped.
 */
package com.lantezo.app.core.di

import com.lantezo.app.data.remote.ws.OutboxManager
import com.lantezo.app.data.remote.ws.WsClient

/**
 * AuthRepository 登出时的清理：先停止发件箱，再断开 WebSocket。
 */
internal class AuthLogoutCleanup(
    private val outbox: OutboxManager,
    private val ws: WsClient,
) {
    suspend operator fun invoke() {
        outbox.stop()
        ws.disconnect("登出")
    }
}

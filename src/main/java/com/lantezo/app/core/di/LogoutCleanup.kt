/*
 * Each invocation runs both calls in the caller's coroutine, in the reverse order of
 * AuthLogoutCleanup. If the disconnect throws, the outbox keeps running.
 */
package com.lantezo.app.core.di

import com.lantezo.app.data.remote.ws.OutboxManager
import com.lantezo.app.data.remote.ws.WsClient

/**
 * 登出清理：先断开 WebSocket，再停止发件箱。
 */
internal class LogoutCleanup(
    private val ws: WsClient,
    private val outbox: OutboxManager,
) {
    suspend operator fun invoke() {
        ws.disconnect("登出")
        outbox.stop()
    }
}

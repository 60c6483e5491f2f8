package com.lantezo.app.account

import com.lantezo.app.core.di.AppContainer
import com.lantezo.app.data.remote.ws.WsState
import com.lantezo.stub.StubServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertTrue

/** Starts the chat server's stand-in and points the app at it through the app's own server setting. */
fun startStubForApp(): StubServer = StubServer().start().also {
    runBlocking { assertTrue(AppContainer.setServerBaseUrl(it.baseUrl)) }
}

/** Waits until the app's WebSocket has its handshake (auth_ok). */
fun awaitConnected() {
    runBlocking { withTimeout(10_000) { AppContainer.wsClient.state.first { it is WsState.Connected } } }
}

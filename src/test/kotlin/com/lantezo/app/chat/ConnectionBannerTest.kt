package com.lantezo.app.chat

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.lantezo.app.MainActivity
import com.lantezo.app.R
import com.lantezo.app.core.di.AppContainer
import com.lantezo.app.data.remote.ws.WsState
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The home banner shows a lost connection, and tapping it reconnects; a quick reconnect keeps its socket. */
@RunWith(RobolectricTestRunner::class)
class ConnectionBannerTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun bannerShowsTheLostConnectionAndRetries() {
        val stand = ChatStand()
        stand.signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText(text(R.string.conv_empty_title))
            stand.stub.withLock { stand.stub.hub.close(stand.me, null) }
            compose.waitForText(text(R.string.net_disconnected_retry))
            assertTrue(!stand.stub.withLock { stand.stub.hub.isOnline(stand.me) })

            compose.onNodeWithText(text(R.string.net_disconnected_retry)).performClick()
            compose.waitUntil(20_000) { AppContainer.wsClient.state.value is WsState.Connected }
            compose.waitForText(text(R.string.net_disconnected_retry), count = 0)
            assertTrue(stand.stub.withLock { stand.stub.hub.isOnline(stand.me) })

            // A quick reconnect: the old socket's close, which the server answers only after the
            // new socket is made, leaves the new one in place.
            val ws = AppContainer.wsClient
            stand.stub.withLock {
                ws.disconnect()
                ws.connect()
            }
            compose.waitUntil(10_000) { ws.state.value is WsState.Connected }
            Thread.sleep(500)
            assertTrue(ws.state.value is WsState.Connected && ws.isConnected)
        }
        stand.stub.shutdown()
    }
}

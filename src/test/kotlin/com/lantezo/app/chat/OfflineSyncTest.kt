/*
 * Tests reconnection with Bob's chat open, in four steps. The stub closes Alice's connection, Bob
 * sends a message while she is away, and Alice writes a text that stays SENDING. Tapping the
 * disconnected notice then reconnects her. The test finally waits for Bob's missed text to show
 * up, and for Alice's queued text to reach Bob and to be marked SENT.
 */
package com.lantezo.app.chat

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.lantezo.app.MainActivity
import com.lantezo.app.R
import com.lantezo.app.domain.model.MessageContent
import com.lantezo.app.domain.model.MessageStatus
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Offline: what the peer sent meanwhile arrives by sync, and what was written offline goes out from the outbox. */
@RunWith(RobolectricTestRunner::class)
class OfflineSyncTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun reconnectingSyncsMissedMessagesAndFlushesTheOutbox() {
        val stand = ChatStand()
        stand.signIn()
        stand.bob.sendText(stand.me, "still there?")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("still there?")
            compose.onNodeWithText("Bob").performClick()
            compose.waitForText("still there?")

            // Closing Alice's connection from the server side, under the lock, drops the app's
            // socket; the retry notice that follows shows the app noticed.
            stand.stub.withLock { stand.stub.hub.close(stand.me, null) }
            compose.waitForText(text(R.string.net_disconnected_retry))
            stand.bob.sendText(stand.me, "sent while you were away")
            compose.onNode(hasSetTextAction()).performTextInput("written offline")
            compose.onNodeWithText(text(R.string.chat_send)).performClick()
            compose.waitForText("written offline")
            // The message is looked up by content rather than taken as first(), because Bob's text
            // sent meanwhile is in the same chat.
            assertEquals(MessageStatus.SENDING, messages(stand.bobChat).first { it.content == MessageContent.Text("written offline") }.status)

            // Tapping the notice starts the reconnect that brings the sync and flushes the outbox.
            compose.onNodeWithText(text(R.string.net_disconnected_retry)).performClick()
            compose.waitForText("sent while you were away")
            // Bob receiving the frame shows the queued message really went out, not just that its
            // status changed.
            stand.bob.await("new_message") { it["text"].asString == "written offline" }
            compose.waitUntil(20_000) {
                messages(stand.bobChat).first { it.content == MessageContent.Text("written offline") }.status == MessageStatus.SENT
            }
        }
        stand.stub.shutdown()
    }
}

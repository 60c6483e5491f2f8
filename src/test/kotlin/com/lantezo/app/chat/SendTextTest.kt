/*
 * Follows one outgoing text through its statuses in Bob's chat. Typing pong makes Bob receive a
 * typing=true frame, and pressing send shows the message as SENDING while the stub's lock is held.
 * It becomes SENT once the lock is released, and READ after Bob reports having read its seq. Bob
 * must also get a typing=false frame after the send.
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

/** Send a text: sending, sent on the server's ack, read on the peer's receipt; typing goes out meanwhile. */
@RunWith(RobolectricTestRunner::class)
class SendTextTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun sentTextGoesFromSendingToSentToRead() {
        val stand = ChatStand()
        stand.signIn()
        stand.bob.sendText(stand.me, "ping")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("ping")
            compose.onNodeWithText("Bob").performClick()
            compose.onNode(hasSetTextAction()).performTextInput("pong")
            // The frame must name the conversation with Alice, written as u: followed by her id.
            stand.bob.await("typing") { it["typing"].asBoolean && it["conversationId"].asString == "u:${stand.me}" }

            // While the server holds the frame back the message is the newest one, still sending.
            stand.stub.withLock {
                compose.onNodeWithText(text(R.string.chat_send)).performClick()
                compose.waitForText("pong")
                // first() is the newest message, which must be the one just sent.
                val newest = messages(stand.bobChat).first()
                assertEquals(MessageContent.Text("pong"), newest.content)
                assertEquals(MessageStatus.SENDING, newest.status)
            }
            compose.waitUntil(20_000) { messages(stand.bobChat).first().status == MessageStatus.SENT }
            // Stopping the typing notice after the send is checked only after the ack.
            stand.bob.await("typing") { !it["typing"].asBoolean }

            // The seq in Bob's copy of the message is the one his read receipt names.
            val seq = stand.bob.await("new_message") { it["text"].asString == "pong" }["seq"].asLong
            stand.bob.read(stand.me, seq)
            // The receipt moves the message on from SENT to READ.
            compose.waitUntil(20_000) { messages(stand.bobChat).first().status == MessageStatus.READ }
        }
        stand.stub.shutdown()
    }
}

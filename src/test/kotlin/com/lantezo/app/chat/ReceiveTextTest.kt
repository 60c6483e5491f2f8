/*
 * Follows the unread count from the conversation list into the chat. Two texts from Bob raise the
 * list's badge to 1 and then to 2. Opening the chat sends read receipts for them and for a third
 * text that arrives while it is open, and the repository's total unread then reads 0. unread()
 * blocks the test thread on the first value emitted by the total-unread flow.
 */
package com.lantezo.app.chat

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.lantezo.app.MainActivity
import com.lantezo.app.R
import com.lantezo.app.core.di.AppContainer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Receive texts in the list and in the chat: the unread count rises, and reading clears it and tells the sender. */
@RunWith(RobolectricTestRunner::class)
class ReceiveTextTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private fun unread() = runBlocking { AppContainer.conversationRepository.observeTotalUnread().first() }

    @Test
    fun receivedTextsCountAsUnreadUntilRead() {
        val stand = ChatStand()
        stand.signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText(text(R.string.conv_empty_title))
            // Bob's first text is sent only after the stand reports that the list has refreshed.
            stand.awaitListRefreshed()
            val first = stand.bob.sendText(stand.me, "first")
            compose.waitForText("1")
            // The second text is sent only after the stand reports that the first one was handled,
            // so the badge passes through 1 before it shows 2.
            stand.awaitHandled(first)
            val second = stand.bob.sendText(stand.me, "second")
            compose.waitForText("second")
            compose.waitForText("2")

            compose.onNodeWithText("Bob").performClick()
            compose.waitForText("first")
            // Receipts list their msgSeqs, and the second message's seq being among them shows the
            // read reached Bob.
            stand.bob.await("receipt") { second in it["msgSeqs"].asJsonArray.map { s -> s.asLong } }
            val third = stand.bob.sendText(stand.me, "third")
            compose.waitForText("third")
            // A message that arrives while the chat is open is acknowledged as read too, which
            // brings the total to 0.
            stand.bob.await("receipt") { third in it["msgSeqs"].asJsonArray.map { s -> s.asLong } }
            assertEquals(0, unread())

            // The node is matched by that exact content description; back in the list, the last
            // text is shown and the badge of 2 is gone.
            compose.onNodeWithContentDescription("返回").performClick()
            compose.waitForText("third")
            compose.waitForText("2", count = 0)
        }
        stand.stub.shutdown()
    }
}

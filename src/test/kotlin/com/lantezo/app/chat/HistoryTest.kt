/*
 * Checks paging of older chat history. The app signs in, gets Bob's first message, sends one of
 * its own and waits until it is SENT. Bob then sends 55 more messages, so the opened chat starts
 * with only the newest page. Scrolling toward the oldest end must bring in both Bob's earliest
 * message and the app's own text, each shown once.
 */
package com.lantezo.app.chat

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.lantezo.app.MainActivity
import com.lantezo.app.R
import com.lantezo.app.domain.model.MessageStatus
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Scrolling to the oldest end of a chat loads older history, without repeating one's own sent messages. */
@RunWith(RobolectricTestRunner::class)
class HistoryTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun scrollingUpLoadsOlderHistory() {
        val stand = ChatStand()
        stand.signIn()
        stand.bob.sendText(stand.me, "the very first")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("the very first")
            compose.onNodeWithText("Bob").performClick()
            compose.onNode(hasSetTextAction()).performTextInput("my own words")
            compose.onNodeWithText(text(R.string.chat_send)).performClick()
            // messages() returns newest first, so first() is the text just sent; waiting for SENT
            // keeps it ahead of the 55 that follow.
            compose.waitUntil(20_000) { messages(stand.bobChat).first().status == MessageStatus.SENT }
            compose.onNodeWithContentDescription("返回").performClick()
            // Sends b0 through b54, enough to push the earlier messages out of the first page.
            repeat(55) { stand.bob.sendText(stand.me, "b$it") }
            // b54 is the last of the 55, so it showing means the whole burst has arrived.
            compose.waitForText("b54")
            compose.onNodeWithText("Bob").performClick()
            compose.waitForText("b54")

            // Only the newest page shows at first; scrolling to its oldest end asks the server for more.
            compose.waitUntil(20_000) {
                // performScrollToNode throws while the target is not yet in the loaded items, so
                // it is retried under runCatching until an older page brings it in.
                runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("the very first")) }.isSuccess
            }
            // The count defaults to 1, so this also checks the app's own message is not shown
            // twice after the older page loads.
            compose.waitForText("my own words")
        }
        stand.stub.shutdown()
    }
}

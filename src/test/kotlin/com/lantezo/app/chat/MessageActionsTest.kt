/*
 * Drives the long-press menu in a signed-in chat with Bob through three cases in a fixed order:
 * copying his text to the system clipboard, and recalling Alice's own message. The recall is
 * accepted first, and then refused with the err_5003 notice after the stub's recall window is set
 * to zero. The last case is a message that fails while the stub has no friendships and is resent
 * once the friendship is restored. Before acting, each step waits for the newest message in Bob's
 * chat to reach the status it needs. Two private helpers share the typing-and-sending and the
 * open-menu-and-pick steps.
 */
package com.lantezo.app.chat

import android.content.ClipboardManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.lantezo.app.MainActivity
import com.lantezo.app.R
import com.lantezo.app.core.di.AppContainer
import com.lantezo.app.domain.model.MessageStatus
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Long-press a message: copy, recall an own message (refused once the server's window is over), resend a failed one. */
@RunWith(RobolectricTestRunner::class)
class MessageActionsTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * This types into the single node that has a set-text action, taps send, and returns once the
     * text is on screen.
     */
    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithText(text(R.string.chat_send)).performClick()
        compose.waitForText(text)
    }

    /**
     * This long-presses the bubble with [message], waits for the menu item labelled by string
     * resource [action], lets the UI go idle and then taps that item.
     */
    private fun action(message: String, action: Int) {
        compose.waitForText(message)
        compose.onNodeWithText(message).performTouchInput { longClick() }
        compose.waitForText(text(action))
        compose.waitForIdle()
        compose.onNodeWithText(text(action)).performClick()
    }

    @Test
    fun longPressCopiesRecallsAndResends() {
        val stand = ChatStand()
        stand.signIn()
        stand.bob.sendText(stand.me, "hi alice")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("hi alice")
            compose.onNodeWithText("Bob").performClick()

            action("hi alice", R.string.chat_action_copy)
            // The copy is checked on the system clipboard itself: its first item must hold the
            // bubble's text.
            val clipboard = AppContainer.context.getSystemService(ClipboardManager::class.java)!!
            assertEquals("hi alice", clipboard.primaryClip!!.getItemAt(0).text.toString())

            send("oops, wrong chat")
            // messages(...).first() is the newest message, so this waits until the text just sent
            // has been acknowledged before the recall is tried.
            compose.waitUntil(20_000) { messages(stand.bobChat).first().status == MessageStatus.SENT }
            action("oops, wrong chat", R.string.chat_action_recall)
            compose.waitUntil(20_000) { messages(stand.bobChat).first().recalled }
            // count = 0 waits until no node shows the recalled text any more.
            compose.waitForText("oops, wrong chat", count = 0)

            // With a window of zero, the server refuses every recall made from here on.
            stand.stub.withLock { stand.stub.chats.recallWindowMs = 0 }
            send("too late to take back")
            compose.waitUntil(20_000) { messages(stand.bobChat).first().status == MessageStatus.SENT }
            action("too late to take back", R.string.chat_action_recall)
            compose.waitForText(text(R.string.err_5003))
            // After the refusal, the message is still on screen.
            compose.onNodeWithText("too late to take back").assertExists()

            // Bob has removed Alice for a while: the server refuses the message (3003), and it fails.
            stand.stub.withLock { stand.stub.friends.friendships.clear() }
            send("are we still friends?")
            compose.waitUntil(20_000) { messages(stand.bobChat).first().status == MessageStatus.FAILED }
            // The friendship is restored before the resend, so only the second attempt can be
            // accepted; Bob receiving the text confirms that it went out.
            stand.stub.withLock { stand.stub.chats.befriend(stand.me, stand.bob.userId) }
            action("are we still friends?", R.string.chat_action_resend)
            stand.bob.await("new_message") { it["text"].asString == "are we still friends?" }
            compose.waitUntil(20_000) { messages(stand.bobChat).first().status == MessageStatus.SENT }
        }
        // The stub is shut down only after the scenario has closed the activity.
        stand.stub.shutdown()
    }
}

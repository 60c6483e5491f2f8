package com.lantezo.app.chat

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.lantezo.app.MainActivity
import com.lantezo.app.R
import com.lantezo.app.core.util.TimeUtil
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The conversation list: from the server and from arriving messages, with text, time, badge and draft. */
@RunWith(RobolectricTestRunner::class)
class ConversationListTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun listShowsServerAndArrivingConversationsAndOpensAChat() {
        val stand = ChatStand()
        val seq = stand.bob.sendText(stand.me, "are you there?")
        val sentAt = stand.stub.withLock { stand.stub.chats.messages.first { it.seq == seq }.createdAt }
        stand.signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("are you there?")
            compose.onNodeWithText("Bob").assertExists()
            compose.onNodeWithText(TimeUtil.formatConversationTime(sentAt)).assertExists()
            compose.waitForText("1")
            stand.awaitListRefreshed()

            // A first message from someone new makes a row of its own while the list is open.
            stand.peer("carol", "Carol").sendText(stand.me, "hello from carol")
            compose.waitForText("hello from carol")
            compose.onNodeWithText("Carol").assertExists()
            compose.waitForText("1", count = 2)

            // The chat opens under the conversation's title (once more as Bob's name over his message).
            compose.onNodeWithText("Bob").performClick()
            compose.waitForText("Bob", count = 2)
            compose.onNode(hasSetTextAction()).performTextInput("see you at 5")
            compose.onNodeWithContentDescription("返回").performClick()
            compose.waitForText(text(R.string.conv_draft_prefix) + "see you at 5")
        }
        stand.stub.shutdown()
    }
}

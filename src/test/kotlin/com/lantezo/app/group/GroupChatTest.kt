/*
 * Checks group messaging in both directions through the app and the stub server. Bob and Carol are
 * made friends under the stub's lock. Bob then creates a group with Alice and Carol. Alice sends
 * from the chat screen, and both peers must get a new_message event with that text and the
 * conversation id g:<group>. Carol's reply must then show in Alice's chat and also reach Bob.
 */
package com.lantezo.app.group

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.lantezo.app.MainActivity
import com.lantezo.app.R
import com.lantezo.app.chat.ChatStand
import com.lantezo.app.contact.clickText
import com.lantezo.app.contact.text
import com.lantezo.app.contact.waitFor
import com.lantezo.app.contact.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Message the group: what Alice sends reaches every member, and a member's message shows in Alice's chat. */
@RunWith(RobolectricTestRunner::class)
class GroupChatTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun everyMemberGetsTheGroupMessage() {
        val stand = ChatStand()
        val carol = stand.peer("carol", "Carol")
        // Made under the lock before sign-in, so the friendship exists when Bob creates the group
        // below.
        stand.stub.withLock { stand.stub.chats.befriend(stand.bob.userId, carol.userId) }
        stand.signIn()
        val group = stand.bob.createGroup("三人行", stand.me, carol.userId)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.clickText("三人行")
            compose.waitFor(hasSetTextAction())
            compose.onNode(hasSetTextAction()).performTextInput("大家好")
            compose.clickText(text(R.string.chat_send))
            // Each peer waits for its own event. The conversation id is the group id with the
            // prefix g:.
            listOf(stand.bob, carol).forEach { peer ->
                peer.await("new_message") { it["text"].asString == "大家好" && it["conversationId"].asString == "g:$group" }
            }
            carol.sendToGroup(group, "你好 Alice")
            compose.waitForText("你好 Alice")
            // Bob, the third member, gets Carol's message too.
            stand.bob.await("new_message") { it["text"].asString == "你好 Alice" }
        }
        stand.stub.shutdown()
    }
}

/*
 * Checks that server-side group events reach an app that is already running. Bob creates the group
 * only after the app shows the empty conversation list, so the group can appear only through a
 * pushed event, not through the first load. Bob and Carol then change membership and the name
 * through the HTTP API while group info is open, and each change must show there. Going back
 * checks the contacts list and the chat list, where the last message 周末见 must survive the member
 * events. The h1000dp qualifier gives a tall screen.
 */
package com.lantezo.app.group

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.lantezo.app.MainActivity
import com.lantezo.app.Peer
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
import org.robolectric.annotation.Config

/** Group events from the server: created shows the group in the list; renamed, members added and removed update info and list, and keep its last message. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class GroupEventsTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun groupEventsUpdateListAndInfo() {
        val stand = ChatStand()
        // Carol is built directly as a Peer on the stub's base URL and starts outside the group.
        val carol = Peer(stand.stub.baseUrl, "carol", "Carol")
        stand.stub.withLock { stand.stub.chats.befriend(stand.bob.userId, carol.userId) }
        stand.signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            // Waiting for the empty state ensures the list has loaded before the group exists.
            compose.waitForText(text(R.string.conv_empty_title))
            val group = stand.bob.createGroup("三人行", stand.me)
            compose.waitForText("三人行")
            stand.bob.sendToGroup(group, "周末见")
            compose.waitForText("周末见")
            compose.clickText(text(R.string.tab_contact))
            // The contacts row must show both the name and a count of 2: Bob and Alice.
            compose.waitFor(hasText("三人行") and hasText(text(R.string.contact_group_member_count, 2)))
            compose.clickText("三人行")
            compose.waitForText(text(R.string.group_info_members, 2))
            stand.bob.call("POST", "/api/groups/$group/members", mapOf("memberIds" to listOf(carol.userId)))
            compose.waitForText("Carol")
            compose.waitForText(text(R.string.group_info_members, 3))
            // Carol leaves through the members/me path, so the removal comes from her own call.
            carol.call("DELETE", "/api/groups/$group/members/me")
            compose.waitForText("Carol", gone = true)
            compose.waitForText(text(R.string.group_info_members, 2))
            stand.bob.call("PATCH", "/api/groups/$group", mapOf("name" to "四人行"))
            compose.waitForText("四人行")

            // Going back from group info to contacts, where the renamed row must still count 2.
            it.onActivity { a -> a.onBackPressedDispatcher.onBackPressed() }
            compose.waitFor(hasText("四人行") and hasText(text(R.string.contact_group_member_count, 2)))
            compose.clickText(text(R.string.tab_chat))
            compose.waitForText("四人行")
            // The member events kept the conversation's last message.
            compose.waitForText("周末见")
        }
        stand.stub.shutdown()
    }
}

/*
 * Checks inviting a friend into an existing group from the member grid. Bob creates a group with
 * Alice, and Carol is Alice's friend but not a member. Alice opens the group from contacts, taps
 * the grid's add cell and picks Carol from the invite list. The member count must rise from 2 to
 * 3, and Carol must get a member_added group_event.
 */
package com.lantezo.app.group

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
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
import org.robolectric.annotation.Config

/** Invite members: the grid's add cell lists the friends not yet in the group; picking one invites them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class InviteMembersTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun inviteAFriendFromTheAddCell() {
        val stand = ChatStand()
        val carol = stand.peer("carol", "Carol")
        stand.signIn()
        stand.bob.createGroup("周末爬山", stand.me)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.clickText(text(R.string.tab_contact))
            // Waiting for Carol in contacts ensures the friend list is loaded before the invite
            // list is opened.
            compose.waitForText("Carol")
            compose.clickText("周末爬山")
            compose.waitForText(text(R.string.group_info_members, 2))
            // The add cell is the grid's clickable cell with an empty name line.
            val addCell = hasClickAction() and hasText("")
            compose.waitFor(addCell)
            compose.onNode(addCell).performClick()
            // The invite screen's title shows the add cell opened it.
            compose.waitForText(text(R.string.group_action_invite))
            compose.clickText("Carol")
            compose.waitForText(text(R.string.group_info_members, 3))
            carol.await("group_event") { it["action"].asString == "member_added" }
        }
        stand.stub.shutdown()
    }
}

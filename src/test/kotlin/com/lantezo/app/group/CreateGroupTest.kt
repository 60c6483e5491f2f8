/*
 * Runs the whole app under Robolectric against ChatStand's stub server and drives the create-group
 * screen through Compose semantics. Carol is added as a peer before sign-in. The test opens the
 * new-chat menu and types a group name into the first text field and a friend filter into the
 * second. A first attempt with Bob is refused because the server no longer counts him a friend. A
 * second attempt with Carol succeeds, and the stub's only stored group must hold Alice, then
 * Carol.
 */
package com.lantezo.app.group

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.lantezo.app.MainActivity
import com.lantezo.app.R
import com.lantezo.app.chat.ChatStand
import com.lantezo.app.contact.clickText
import com.lantezo.app.contact.text
import com.lantezo.app.contact.waitFor
import com.lantezo.app.contact.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Create a group from the "new" menu: name it, filter and pick friends; a refusal shows, a success opens group info. */
@RunWith(RobolectricTestRunner::class)
class CreateGroupTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun createGroupFromTheNewMenu() {
        val stand = ChatStand()
        val carol = stand.peer("carol", "Carol")
        stand.signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitFor(hasContentDescription(text(R.string.conv_new_chat_description)))
            compose.onNodeWithContentDescription(text(R.string.conv_new_chat_description)).performClick()
            compose.clickText(text(R.string.conv_menu_new_group))
            compose.waitForText("Carol")
            // The name field is the first node with a set-text action and the filter is the
            // second, so these indices depend on layout order.
            val fields = compose.onAllNodes(hasSetTextAction())
            fields[0].performTextInput("周末爬山")

            // Bob is no longer Alice's friend on the server, though the app still lists him: the refusal shows.
            stand.stub.withLock { stand.stub.friends.delete(stand.me, stand.bob.userId) }
            // Filtering by "bo" must hide Carol before Bob is picked. The deletion above was made
            // under the stub's lock after the app had loaded its friends.
            fields[1].performTextInput("bo")
            compose.waitForText("Carol", gone = true)
            compose.clickText("Bob")
            compose.clickText(text(R.string.create_group_confirm))
            // err_3003 is the message shown for the refusal. The screen stays open, so the same
            // fields are reused below.
            compose.waitForText(text(R.string.err_3003))

            // Tapping Bob again unselects him, so the selected count below is 1: only Carol.
            compose.clickText("Bob")
            fields[1].performTextClearance()
            fields[1].performTextInput("car")
            compose.clickText("Carol")
            compose.waitForText(text(R.string.create_group_selected_count, 1))
            compose.clickText(text(R.string.create_group_confirm))
            compose.waitForText(text(R.string.group_info_title))
            // Two members: the creator and Carol.
            compose.waitForText(text(R.string.group_info_members, 2))
            compose.waitForText("周末爬山")
            // single() also proves the refused attempt stored no group.
            val group = stand.stub.withLock { stand.stub.groups.groups.values.single() }
            assertEquals(listOf(stand.me, carol.userId), group.members.toList())
        }
        stand.stub.shutdown()
    }
}

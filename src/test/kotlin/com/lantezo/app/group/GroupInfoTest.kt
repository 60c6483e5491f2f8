/*
 * Checks the group info screen from both sides of ownership. Bob owns one group with Alice in it.
 * Alice creates another with Bob through the app's group repository before the activity launches.
 * In Bob's group the name is not clickable, and Alice quits through a confirm dialog, after which
 * the stub holds only Bob. In Alice's own group, tapping the name opens a rename dialog, and the
 * new name reaches Bob as a renamed group_event.
 */
package com.lantezo.app.group

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.lantezo.app.MainActivity
import com.lantezo.app.R
import com.lantezo.app.chat.ChatStand
import com.lantezo.app.contact.clickText
import com.lantezo.app.contact.text
import com.lantezo.app.core.di.AppContainer
import com.lantezo.app.contact.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Group info: members shown; the owner renames (a member can't); a member quits and the group leaves the list. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class GroupInfoTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun ownerRenamesMemberQuits() {
        val stand = ChatStand()
        stand.signIn()
        val bobs = stand.bob.createGroup("Bob 的群", stand.me)
        // Blocks until the repository call returns, so Alice's group is created before the
        // activity launches.
        runBlocking { AppContainer.groupRepository.createGroup("Alice 的群", listOf(stand.bob.userId)) }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.clickText(text(R.string.tab_contact))
            compose.clickText("Bob 的群")
            compose.waitForText("Alice")
            // Two members: Bob and Alice.
            compose.waitForText(text(R.string.group_info_members, 2))
            // A member can't rename: the name is no button.
            compose.onNode(hasText("Bob 的群") and hasClickAction()).assertDoesNotExist()
            compose.clickText(text(R.string.group_info_quit))
            compose.waitForText(text(R.string.group_info_quit_title))
            // Once the dialog is up, the quit label matches more than one clickable node. The test
            // taps the last match as the dialog's confirm.
            compose.onAllNodes(hasText(text(R.string.group_info_quit)) and hasClickAction()).onLast().performClick()
            compose.waitForText(text(R.string.contact_my_groups))
            compose.waitForText("Bob 的群", gone = true)
            // After Alice quits, the stub's record of Bob's group holds only its owner.
            assertEquals(listOf(stand.bob.userId), stand.stub.withLock { stand.stub.groups.groups.getValue(bobs).members.toList() })

            // The owner renames by tapping the name.
            compose.clickText("Alice 的群")
            // The first tap on the name opened group info.
            compose.waitForText(text(R.string.group_info_members, 2))
            // The second tap hits the same text, now in the info screen, and opens rename.
            compose.clickText("Alice 的群")
            compose.waitForText(text(R.string.group_info_rename_title))
            // The field is cleared first, so the typed name replaces the old one instead of being
            // appended.
            compose.onNode(hasSetTextAction()).performTextClearance()
            compose.onNode(hasSetTextAction()).performTextInput("周末爬山")
            compose.clickText(text(R.string.action_confirm))
            compose.waitForText("周末爬山")
            // Bob, still a member, is told of the rename with the new name.
            stand.bob.await("group_event") { it["action"].asString == "renamed" && it["groupName"].asString == "周末爬山" }
        }
        stand.stub.shutdown()
    }
}

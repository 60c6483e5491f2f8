/*
 * Exercises the conversation list's long-press sheet end to end. Bob and then Carol message the
 * app, and Bob's row is pinned above Carol's newer one, then muted. A server refresh must keep
 * both flags, and a later Bob message must raise no notification. Last, Carol's conversation is
 * deleted: the row vanishes at once and, shortly after, from the server's list. ChatStand's await
 * helpers order the sends so each arrives live and in a known order.
 */
package com.lantezo.app.chat

import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ActivityScenario
import com.lantezo.app.MainActivity
import com.lantezo.app.R
import com.lantezo.app.core.di.AppContainer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The list's long-press sheet pins, mutes (no notification then) and deletes a conversation. */
@RunWith(RobolectricTestRunner::class)
class ConversationMenuTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The row's vertical offset in root coordinates; a smaller value is higher on screen, which is
     * how row order is compared.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    /**
     * Opens the sheet on a row and taps one action; waitForIdle lets the sheet settle first, so
     * the click lands on the shown item.
     */
    private fun menu(row: String, action: Int) {
        compose.onNodeWithText(row).performTouchInput { longClick() }
        compose.waitForText(text(action))
        compose.waitForIdle()
        compose.onNodeWithText(text(action)).performClick()
    }

    @Test
    fun pinMuteAndDeleteFromTheSheet() {
        val stand = ChatStand()
        val carol = stand.peer("carol", "Carol")
        stand.signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText(text(R.string.conv_empty_title))
            // Waits for the first list refresh, so the messages below are not counted once more by
            // it.
            stand.awaitListRefreshed()
            val fromBob = stand.bob.sendText(stand.me, "from bob")
            compose.waitForText("from bob")
            // Bob's message is fully handled before Carol sends, so Carol's is strictly newer.
            stand.awaitHandled(fromBob)
            carol.sendText(stand.me, "from carol")
            compose.waitForText("from carol")
            // Unpinned rows sort newest first, so Carol's row sits above Bob's.
            assertTrue(top("Carol") < top("Bob"))

            menu("Bob", R.string.conv_menu_pin)
            // Pinning lifts Bob above Carol even though his message is older.
            compose.waitUntil(20_000) { top("Bob") < top("Carol") }

            // The sheet now offers to unpin; muting leaves only Carol's count.
            compose.onNodeWithText("Bob").performTouchInput { longClick() }
            // The unpin label appearing shows the sheet reflects the pinned state; the mute item
            // is then tapped directly since the sheet is already open.
            compose.waitForText(text(R.string.conv_action_unpin))
            compose.waitForIdle()
            compose.onNodeWithText(text(R.string.conv_menu_mute)).performClick()
            compose.waitForText("1", count = 1)
            // The list's refresh from the server (as on every start) keeps what is set on this device.
            val first = runBlocking {
                // Forces a refresh from the server, then takes the first emitted list and its top
                // row.
                AppContainer.conversationRepository.refresh()
                AppContainer.conversationRepository.observeConversations().first().first()
            }
            // After the refresh Bob is still the top row and both flags set on this device
            // survive.
            assertEquals(Triple("Bob", true, true), Triple(first.title, first.pinned, first.muted))
            val quiet = stand.bob.sendText(stand.me, "quiet please")
            // Waits until the app has handled the new message, so a missing notification is not
            // just one that has not been posted yet.
            stand.awaitHandled(quiet)
            val notified = shadowOf(AppContainer.context.getSystemService(NotificationManager::class.java)).allNotifications
            assertTrue(notified.none { it.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString() == "quiet please" })

            menu("Carol", R.string.conv_menu_delete)
            compose.waitForText("Carol", count = 0)
            // The row goes at once; the server hears of it a moment later.
            val left = { stand.stub.withLock { stand.stub.chats.conversations(stand.me, null, 50)["items"] as List<*> }.map { (it as Map<*, *>)["convId"] } }
            // Polls because the delete reaches the server after the row is gone; only Bob's
            // conversation may remain.
            compose.waitUntil(10_000) { left() == listOf("u:${stand.bob.userId}") }
        }
        stand.stub.shutdown()
    }
}

package com.lantezo.app.chat

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.lantezo.app.MainActivity
import com.lantezo.app.R
import com.lantezo.app.core.di.AppContainer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Messages wait on the server while the list is open: its refresh counts them, and the reconnect's sync keeps that count. */
@RunWith(RobolectricTestRunner::class)
class SyncedUnreadTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private fun unread() = runBlocking { AppContainer.conversationRepository.observeTotalUnread().first() }

    @Test
    fun syncAfterTheListsRefreshKeepsTheServersCount() {
        val stand = ChatStand()
        stand.signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText(text(R.string.conv_empty_title))
            stand.awaitListRefreshed()
            stand.stub.withLock { stand.stub.hub.close(stand.me, null) }
            compose.waitForText(text(R.string.net_disconnected_retry))
            stand.bob.sendText(stand.me, "one")
            stand.bob.sendText(stand.me, "two")
            runBlocking { AppContainer.refreshConversationsUseCase() }
            compose.waitForText("2")

            compose.onNodeWithText(text(R.string.net_disconnected_retry)).performClick()
            compose.waitUntil(20_000) { messages(stand.bobChat).size == 2 && unread() == 2 }
            compose.waitForText("2")
        }
        stand.stub.shutdown()
    }
}

package com.lantezo.app.contact

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.lantezo.app.MainActivity
import com.lantezo.app.Peer
import com.lantezo.app.R
import com.lantezo.app.account.startStubForApp
import com.lantezo.app.core.di.AppContainer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Search users by name: empty and no-result states, named rows, a friend, a request already sent, a new request with a message, and a cleared search. */
@RunWith(RobolectricTestRunner::class)
class SearchUsersTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private fun sent() = compose.onAllNodesWithText(text(R.string.search_request_sent)).fetchSemanticsNodes().size

    @Test
    fun searchAndSendAFriendRequest() {
        val stub = startStubForApp()
        val nora = signUp("nora", "Nora")
        val olivia = Peer(stub.baseUrl, "olivia", "Olivia")
        val oliver = Peer(stub.baseUrl, "oliver", "Oliver")
        val olga = Peer(stub.baseUrl, "olga", "Olga")
        stub.withLock { stub.chats.befriend(nora, olga.userId) }
        runBlocking { AppContainer.sendFriendRequestUseCase(oliver.userId, "") }

        ActivityScenario.launch(MainActivity::class.java).use {
            compose.clickText(text(R.string.tab_contact))
            compose.clickText(text(R.string.contact_search))
            compose.waitForText(text(R.string.search_empty_desc))
            val query = compose.onNode(hasSetTextAction())
            query.performTextInput("nobody")
            compose.waitForText(text(R.string.search_no_result_title))

            query.performTextReplacement("ol")
            // Each row shows whom it is; Oliver already has my request and Olga is a friend, so only Olivia's row offers the add button.
            listOf("Olivia", "Oliver", "Olga").forEach {
                compose.waitForText(it)
                assertTrue(compose.onNodeWithText(it).fetchSemanticsNode().size.width > 0)
            }
            assertEquals(1, sent())
            compose.onNodeWithText(text(R.string.search_is_friend)).assertExists()
            compose.clickText(text(R.string.search_add_friend))
            compose.waitUntil(20_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 2 }
            compose.onAllNodes(hasSetTextAction())[1].performTextInput("我是 Nora")
            compose.clickText(text(R.string.search_request_send))
            compose.waitUntil(20_000) { sent() == 2 }
            compose.waitForText(text(R.string.search_add_friend), gone = true)

            // A search still running when the query is cleared leaves no results behind.
            stub.withLock {
                query.performTextReplacement("oliv")
                query.performImeAction()
                query.performTextClearance()
                compose.waitForText(text(R.string.search_empty_desc))
            }
            Thread.sleep(500)
            compose.waitForIdle()
            assertEquals(0, compose.onAllNodesWithText("Olivia").fetchSemanticsNodes().size)
        }
        val incoming = olivia.call("GET", "/api/friend-requests?direction=in")["items"].asJsonArray.single().asJsonObject
        assertEquals("我是 Nora", incoming["message"].asString)
        assertEquals("pending", incoming["status"].asString)
        stub.shutdown()
    }
}

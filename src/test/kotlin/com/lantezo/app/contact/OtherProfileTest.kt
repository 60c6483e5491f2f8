package com.lantezo.app.contact

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.lantezo.app.MainActivity
import com.lantezo.app.Peer
import com.lantezo.app.R
import com.lantezo.app.account.startStubForApp
import com.lantezo.app.core.di.AppContainer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Another user's profile: send a message (opens the chat), delete the friend, then add them again from the chat. */
@RunWith(RobolectricTestRunner::class)
class OtherProfileTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun messageDeleteAndAddFriendFromTheProfile() {
        val stub = startStubForApp()
        val me = signUp("uma", "Uma")
        val vera = Peer(stub.baseUrl, "vera", "Vera")
        runBlocking { AppContainer.acceptFriendRequestUseCase(vera.requestFriend(me)) }

        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val back = { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() } }
            compose.clickText(text(R.string.tab_contact))
            compose.clickText("Vera")
            compose.clickText(text(R.string.profile_send_message))
            compose.waitForText(text(R.string.chat_input_hint))
            back()
            compose.clickText(text(R.string.profile_delete_friend))
            compose.clickText(text(R.string.profile_delete_confirm))
            compose.waitForText(text(R.string.contact_title))
            compose.waitForText("Vera", gone = true)
            assertEquals(0, vera.call("GET", "/api/friends")["items"].asJsonArray.size())

            // The chat stays in the list; its "more" button opens Vera's profile, now a stranger's.
            compose.clickText(text(R.string.tab_chat))
            compose.clickText("Vera")
            compose.waitFor(hasContentDescription("更多") and hasClickAction())
            compose.onNode(hasContentDescription("更多") and hasClickAction()).performClick()
            compose.clickText(text(R.string.profile_add_friend))
            compose.waitFor(hasSetTextAction())
            compose.onNode(hasSetTextAction()).performTextInput("还是朋友吧")
            compose.clickText(text(R.string.profile_request_send))
            compose.waitForText(text(R.string.profile_request_pending))
        }
        val request = vera.call("GET", "/api/friend-requests?direction=in")["items"].asJsonArray.first().asJsonObject
        assertEquals("还是朋友吧" to "pending", request["message"].asString to request["status"].asString)
        stub.shutdown()
    }
}

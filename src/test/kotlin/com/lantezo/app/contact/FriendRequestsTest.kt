package com.lantezo.app.contact

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.lantezo.app.MainActivity
import com.lantezo.app.Peer
import com.lantezo.app.R
import com.lantezo.app.account.startStubForApp
import com.lantezo.app.core.di.AppContainer
import com.lantezo.stub.Friends
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * New friends: an outgoing request shows its status; incoming ones arrive over the WebSocket with a
 * notification; one is accepted (friend and conversation appear), one rejected.
 */
@RunWith(RobolectricTestRunner::class)
class FriendRequestsTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private fun notifications() =
        shadowOf(AppContainer.context.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getString(Notification.EXTRA_TEXT) }

    @Test
    fun incomingRequestsAreAcceptedOrRejected() {
        val stub = startStubForApp()
        signUp("pia", "Pia")
        val (quinn, rosa, sam) = listOf("Quinn", "Rosa", "Sam").map { Peer(stub.baseUrl, it.lowercase(), it) }
        runBlocking { AppContainer.sendFriendRequestUseCase(sam.userId, "") }

        ActivityScenario.launch(MainActivity::class.java).use {
            compose.clickText(text(R.string.tab_contact))
            compose.waitForText(text(R.string.contact_empty_title))
            quinn.requestFriend(AppContainer.sessionPrefs.userId!!, "我是 Quinn")
            compose.clickText(text(R.string.contact_new_friends))
            compose.waitForText("我是 Quinn")
            assertEquals(listOf(text(R.string.notify_friend_request_text, "Quinn")), notifications())
            // Sam's name comes with the refreshed outbox, whose row points at him, the recipient.
            compose.waitForText("Sam")
            val outgoing = runBlocking { AppContainer.friendRepository.observeOutgoingRequests().first() }
            assertEquals(listOf(sam.userId), outgoing.map { it.fromUserId })
            compose.waitForText(text(R.string.friend_request_status_pending))
            compose.clickText(text(R.string.friend_request_accept))
            compose.waitForText("Quinn", gone = true)

            rosa.requestFriend(AppContainer.sessionPrefs.userId!!)
            compose.clickText(text(R.string.friend_request_reject))
            compose.waitForText("Rosa", gone = true)
            val rosaOut = rosa.call("GET", "/api/friend-requests?direction=out")["items"].asJsonArray.single()
            assertEquals("rejected", rosaOut.asJsonObject["status"].asString)

            it.onActivity { activity -> activity.onBackPressedDispatcher.onBackPressed() }
            compose.waitForText("Quinn")
            compose.clickText(text(R.string.tab_chat))
            compose.waitFor(hasText("Quinn") and hasText(Friends.OPENING))
        }
        stub.shutdown()
    }
}

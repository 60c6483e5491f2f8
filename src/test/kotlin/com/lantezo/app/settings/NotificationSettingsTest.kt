package com.lantezo.app.settings

import android.app.NotificationManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ActivityScenario
import com.lantezo.app.MainActivity
import com.lantezo.app.account.awaitConnected
import com.lantezo.app.account.startStubForApp
import com.lantezo.app.core.di.AppContainer
import com.lantezo.stub.Chats
import com.lantezo.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Notification switches from Settings: with "new messages" off an arriving message posts nothing;
 * with it on and sound off, a message whose chat is not open posts a silent notification.
 */
@RunWith(RobolectricTestRunner::class)
class NotificationSettingsTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val notifications get() =
        shadowOf(AppContainer.context.getSystemService(NotificationManager::class.java)).allNotifications

    /** [from] sends [body] to [to]: the server stores it and pushes new_message, as it does for a sent message. */
    private fun StubServer.send(from: String, to: String, body: String) {
        val m = Chats.Message(chats.messages.size + 1L, "m${chats.messages.size + 1}", null, from, to, "text", body, System.currentTimeMillis())
        chats.messages += m
        hub.push(to, "new_message", chats.messageJson(m, to))
    }

    @Test
    fun messageSwitchGatesNotificationsAndSoundSwitchSilencesThem() {
        val stub = startStubForApp()
        val bob = stub.accounts.register("bob", "secret-123", "Bob", null).userId
        val carol = stub.accounts.register("carol", "secret-123", "Carol", null).userId
        registerInApp("ann")
        val ann = AppContainer.sessionPrefs.userId!!
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.openSettings()
            awaitConnected()
            // Switches in screen order: motion, glass, new messages, sound.
            compose.onAllNodes(isToggleable())[2].performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForSettings { !it.messageNotify }
            stub.send(bob, ann, "hello from bob")
            compose.waitUntil(10_000) { runBlocking { AppContainer.database.messageDao().lastSeq(ann) } == 1L }
            // The app reads the switch after storing the message; events are handled one at a time,
            // so once a later friend_event is applied, Bob's message has been handled with it off.
            stub.hub.push(ann, "friend_event", mapOf("action" to "added", "userId" to bob, "nickname" to "Bob"))
            compose.waitUntil(10_000) { runBlocking { AppContainer.database.friendDao().isFriend(ann, bob) } }

            compose.onAllNodes(isToggleable())[2].performSemanticsAction(SemanticsActions.OnClick)
            compose.onAllNodes(isToggleable())[3].performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForSettings { it.messageNotify && !it.soundEnabled }
            stub.send(carol, ann, "hello from carol")

            compose.waitUntil(10_000) { notifications.isNotEmpty() }
            val posted = notifications.single()
            assertEquals("Carol", posted.extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString())
            assertEquals("hello from carol", posted.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())
            assertEquals(NotificationCompat.GROUP_KEY_SILENT, posted.group)
        }
        stub.shutdown()
    }
}

package com.lantezo.app.chat

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.lantezo.app.Peer
import com.lantezo.app.account.awaitConnected
import com.lantezo.app.account.startStubForApp
import com.lantezo.app.core.common.ApiResult
import com.lantezo.app.core.di.AppContainer
import com.lantezo.app.domain.model.Message
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue

/** The chat server's stand-in with Alice (the app's account, not yet signed in) and her friend Bob, a peer. */
class ChatStand {
    /** The stand-in the app is pointed at. */
    val stub = startStubForApp()
    /** Alice's user id. */
    val me: String = stub.withLock { stub.accounts.register("alice", PASSWORD, "Alice", null).userId }
    /** Bob, Alice's friend. */
    val bob = peer("bob", "Bob")
    /** Alice's conversation with Bob. */
    val bobChat = "u:${bob.userId}"

    /** Registers a peer who is Alice's friend. */
    fun peer(username: String, nickname: String): Peer =
        Peer(stub.baseUrl, username, nickname).also { p -> stub.withLock { stub.chats.befriend(me, p.userId) } }

    /**
     * Signs the app in as Alice and waits for its socket and its first sync_ack, so that a message
     * sent afterwards arrives live and not also in the connect's sync batch.
     */
    fun signIn() {
        assertTrue(runBlocking { AppContainer.loginUseCase("alice", PASSWORD) } is ApiResult.Success)
        awaitConnected()
        await(10_000, "no sync_ack from the app") { stub.withLock { stub.chats.syncAcks.keys.any { it.first == me } } }
    }

    /**
     * Waits until the chat list's first refresh is stored: it loads the friends after the
     * conversations, so a message sent afterwards is not counted once more by that refresh.
     */
    fun awaitListRefreshed() = await { AppContainer.database.friendDao().isFriend(me, bob.userId) }

    /**
     * Waits until the app has handled every frame it was sent before: it handles them in order, so
     * an empty sync_batch pushed now is acknowledged with [seq] only after them (and after the
     * list refresh that a new message starts).
     */
    fun awaitHandled(seq: Long) {
        stub.withLock { stub.hub.push(me, "sync_batch", mapOf("messages" to emptyList<Any>(), "hasMore" to false, "nextSinceSeq" to seq)) }
        await { stub.withLock { stub.chats.syncAcks.any { (key, acked) -> key.first == me && acked == seq } } }
    }

    private fun await(millis: Long = 20_000, failure: String = "timed out", done: suspend () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!runBlocking { done() }) {
            check(System.currentTimeMillis() < end) { failure }
            Thread.sleep(20)
        }
    }

    private companion object {
        const val PASSWORD = "secret-123"
    }
}

/** The app's string [id]. */
fun text(id: Int): String = AppContainer.context.getString(id)

/** The newest messages of [convId] as the chat screen gets them, newest first. */
fun messages(convId: String): List<Message> = runBlocking { AppContainer.observeMessagesUseCase(convId).first() }

/** Waits until [count] nodes show exactly [text]. */
fun ComposeTestRule.waitForText(text: String, count: Int = 1) = waitUntil(20_000) {
    onAllNodesWithText(text).fetchSemanticsNodes().size == count
}

/*
 * Checks the Discover timeline against 25 posts alternating between Alice and Bob, plus a
 * friends-only post by a user who is registered but never befriended. The first page shows post
 * 25. Scrolling toward its end loads the rest until the repository holds 25, and the stranger's
 * post never shows. A post Bob creates over HTTP afterwards must appear at the top through the
 * WebSocket.
 */
package com.lantezo.app.moments

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performScrollToIndex
import androidx.test.core.app.ActivityScenario
import com.lantezo.app.MainActivity
import com.lantezo.app.chat.ChatStand
import com.lantezo.app.contact.waitForText
import com.lantezo.app.core.di.AppContainer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The timeline loads on first show, pages at its end, and takes a friend's new post from the WebSocket. */
@RunWith(RobolectricTestRunner::class)
class TimelineTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun timelineLoadsPagesAndTakesPushedPosts() {
        val stand = ChatStand()
        val stranger = stand.stub.withLock { stand.stub.accounts.register("carol", "secret-123", "Carol", null).userId }
        stand.stub.withLock { stand.stub.posts.create(stranger, "friends only", visibility = "friends") }
        (1..25).forEach { stand.post(if (it % 2 == 0) stand.me else stand.bob.userId, "post $it") }
        stand.signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.openDiscover()
            compose.waitForText("post 25")
            compose.onNode(hasScrollToIndexAction()).performScrollToIndex(20)
            // The count is 25, not 26, because the stranger's friends-only post is not in the
            // timeline.
            compose.waitUntil(20_000) { AppContainer.momentRepository.timeline.value.size == 25 }
            compose.onNode(hasScrollToIndexAction()).performScrollToIndex(25)
            compose.waitForText("post 1")
            compose.waitForText("friends only", gone = true)

            // Bob posts through the API while the app runs, so only a push can bring the post in.
            stand.bob.call("POST", "/api/posts", mapOf("content" to "fresh from Bob", "visibility" to "friends"))
            // Index 0 is the top, where the new post is expected.
            compose.scrollUntilShown(hasScrollToIndexAction(), 0, "fresh from Bob")
        }
        stand.stub.shutdown()
    }
}

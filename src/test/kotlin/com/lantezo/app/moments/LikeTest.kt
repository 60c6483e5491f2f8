/*
 * Checks liking a friend's post in the timeline and again in its detail view. The like button
 * reads 赞 when not liked and shows the count once liked, so the test taps by text and waits for
 * the label to flip. In the timeline, Bob's post_liked and post_unliked events must carry counts 1
 * and 0. In detail, the stub's likes are checked directly: only Alice, then none.
 */
package com.lantezo.app.moments

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.lantezo.app.MainActivity
import com.lantezo.app.chat.ChatStand
import com.lantezo.app.contact.clickText
import com.lantezo.app.contact.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Like and unlike a friend's post in the timeline, then again in its detail; the author hears each like. */
@RunWith(RobolectricTestRunner::class)
class LikeTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun likeAndUnlikeInTimelineAndDetail() {
        val stand = ChatStand()
        val post = stand.post(stand.bob.userId, "bob says hi")
        stand.signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.openDiscover()
            compose.clickText("赞")
            // After the like, the label becomes the count 1.
            compose.waitForText("1")
            assertEquals(1, stand.bob.await("post_liked")["likeCount"].asInt)
            compose.clickText("1")
            compose.waitForText("赞")
            assertEquals(0, stand.bob.await("post_unliked")["likeCount"].asInt)

            compose.clickText("bob says hi")
            compose.waitForText("详情")
            compose.clickText("赞")
            compose.waitForText("1")
            // Only Alice's id is in the post's likes.
            assertEquals(setOf(stand.me), stand.stub.withLock { post.likes.toSet() })
            compose.clickText("1")
            compose.waitForText("赞")
            // Polls the stub under its lock until the likes are empty, rather than asserting at
            // once.
            compose.waitUntil(10_000) { stand.stub.withLock { post.likes.isEmpty() } }
        }
        stand.stub.shutdown()
    }
}

/*
 * Checks post comments end to end through the Discover tab. Bob's post gets 51 comments under the
 * stub's lock before sign-in, so c1 appears only after a load-more row fetches it. Alice then
 * writes a top-level comment and a reply to Bob's c51. Each must raise the stub's count by exactly
 * one. Bob is told of the first through post_commented, and the app's timeline ends with
 * commentCount 53.
 */
package com.lantezo.app.moments

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.lantezo.app.MainActivity
import com.lantezo.app.R
import com.lantezo.app.chat.ChatStand
import com.lantezo.app.chat.text
import com.lantezo.app.contact.clickText
import com.lantezo.app.contact.waitForText
import com.lantezo.app.core.di.AppContainer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A post's detail loads its comments and pages them; a comment is written, then a reply to Bob's, each counted once. */
@RunWith(RobolectricTestRunner::class)
class CommentsTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun commentsPageAndAreWrittenAndAnswered() {
        val stand = ChatStand()
        val post = stand.post(stand.bob.userId, "bob says hi")
        stand.stub.withLock { (1..51).forEach { stand.stub.posts.comment(stand.bob.userId, post, "c$it") } }
        stand.signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.openDiscover()
            compose.clickText("bob says hi")
            // c2 is on the first page shown. c1 appears only after load more, below.
            compose.waitForText("c2")
            val list = hasScrollToIndexAction()
            // Scrolls far down, so the load-more row is composed and can be tapped.
            compose.onNode(list).performScrollToIndex(51)
            compose.clickText(text(R.string.chat_load_more))
            compose.waitForText("c1")

            compose.onNode(hasSetTextAction()).performTextInput("nice post")
            compose.clickText("发送")
            // Polls the stub's own list: 51 seeded comments plus the new one.
            compose.waitUntil(20_000) { stand.stub.withLock { post.comments.size } == 52 }
            compose.scrollUntilShown(list, 1, "nice post")
            // The event's commentCount must be 52, so the comment was counted once.
            assertEquals(52, stand.bob.await("post_commented") { it["comment"].asJsonObject["content"].asString == "nice post" }["commentCount"].asInt)

            compose.onNode(list).performScrollToIndex(2)
            // Tapping Bob's comment c51 turns the input into a reply, shown by the 回复 Bob hint.
            compose.clickText("c51")
            compose.waitForText("回复 Bob")
            compose.onNode(hasSetTextAction()).performTextInput("thanks")
            compose.clickText("发送")
            // The reply is shown with Bob's name before the text.
            compose.scrollUntilShown(list, 1, "回复 Bob：thanks")
            stand.stub.withLock {
                // replyToId holds the user being answered, here Bob.
                assertEquals(stand.bob.userId, post.comments.last().replyToId)
                assertEquals(53, post.comments.size)
            }
            // The app's single timeline post must also read 53, one more per comment.
            assertEquals(53, AppContainer.momentRepository.timeline.value.single().commentCount)
        }
        stand.stub.shutdown()
    }
}


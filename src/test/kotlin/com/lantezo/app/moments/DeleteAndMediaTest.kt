/*
 * Checks full-screen media and deletion of Alice's own posts. An image and a video are put into
 * the stub's file store and attached to two posts before sign-in. The test opens each tile from
 * the timeline, then deletes the clip post from the timeline and the photo post from its detail
 * screen. Bob must get a post_deleted event, and the stub must end with no posts. The
 * w411dp-h891dp qualifier sets a phone-sized screen. openTile finds a media tile as a clickable
 * node without text inside a clickable post.
 */
package com.lantezo.app.moments

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.lantezo.app.MainActivity
import com.lantezo.app.R
import com.lantezo.app.chat.ChatStand
import com.lantezo.app.chat.jpeg
import com.lantezo.app.chat.text
import com.lantezo.app.contact.waitForText
import com.lantezo.app.core.di.AppContainer
import com.lantezo.app.core.util.MediaCache
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Open a post's image and video full screen; delete an own post in the timeline and another in its detail. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DeleteAndMediaTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun mediaOpensFullScreenAndOwnPostsAreDeleted() {
        val stand = ChatStand()
        // 3000 bytes repeating 0 to 250. The media cache must later reach exactly this size.
        val clip = ByteArray(3000) { (it % 251).toByte() }
        // Both files are stored under the lock, and only their keys are kept for the posts' media
        // entries.
        val (photoKey, clipKey) = stand.stub.withLock {
            stand.stub.files.put("p.jpg", "image/jpeg", jpeg(), stand.me).key to stand.stub.files.put("c.mp4", "video/mp4", clip, stand.me).key
        }
        stand.post(stand.me, "my photo", listOf(mapOf("type" to "image", "key" to photoKey)))
        stand.post(stand.me, "my clip", listOf(mapOf("type" to "video", "key" to clipKey, "durationMs" to 7_000)))
        stand.signIn()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.openDiscover()
            compose.waitForText("my photo")
            openTile("my photo")
            compose.waitForText(text(R.string.media_preview_title))
            // Back closes the preview, so the next tile can be reached in the timeline.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            openTile("my clip")
            // Opening the video must download it into the media cache. The test waits until the
            // cached file holds all 3000 bytes.
            compose.waitUntil(10_000) { MediaCache.file(AppContainer.context, clipKey).length() == clip.size.toLong() }
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

            compose.waitForText("my clip")
            // Taps the first clickable delete in the timeline. The test expects it to belong to
            // the clip post, whose removal is checked next.
            compose.onAllNodes(hasText(text(R.string.action_delete)) and hasClickAction()).onFirst().performClick()
            compose.waitForText("my clip", gone = true)
            stand.bob.await("post_deleted")

            // useUnmergedTree reaches the text node itself rather than the merged semantics of the
            // post row.
            compose.onNode(hasText("my photo"), useUnmergedTree = true).performClick()
            compose.waitForText("详情")
            compose.onAllNodes(hasText(text(R.string.action_delete)) and hasClickAction()).onFirst().performClick()
            // After the delete in detail, the app is back on the Discover tab.
            compose.waitForText(text(R.string.tab_discover))
            compose.waitForText("my photo", gone = true)
            // Both posts are gone from the stub.
            assertEquals(emptyList<Any>(), stand.stub.withLock { stand.stub.posts.posts.toList() })
        }
        stand.stub.shutdown()
    }

    /** Taps the media tile of the timeline post showing [content]: a clickable without text inside that post. */
    private fun openTile(content: String) {
        // An empty substring matches every node that has any text, so its negation means no text
        // at all.
        val anyText = hasText("", substring = true)
        val post = hasClickAction() and hasAnyDescendant(hasText(content))
        // A tile is clickable, sits inside the post, and neither has text nor contains any.
        val tile = hasClickAction() and hasAnyAncestor(post) and !anyText and !hasAnyDescendant(anyText)
        // Waits until at least one tile is laid out, then taps the first match.
        compose.waitUntil(20_000) { compose.onAllNodes(tile, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(tile, useUnmergedTree = true).onFirst().performClick()
    }
}

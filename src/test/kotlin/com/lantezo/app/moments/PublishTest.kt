/*
 * Checks publishing three kinds of post through the composer. A text post is set to friends-only
 * visibility. Nine images are kept out of ten offered in one ClipData result, and the upload
 * progress label is caught while the stub's lock is held. A video post is made while a second
 * video pick is refused with a message, and the stored media must then have a duration of 5000 ms
 * and a JPEG thumbnail. PickedVideoRetriever is installed as a Robolectric shadow. The activity is
 * captured once, so picker launches can be answered.
 */
package com.lantezo.app.moments

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.lantezo.app.MainActivity
import com.lantezo.app.R
import com.lantezo.app.chat.ChatStand
import com.lantezo.app.chat.PickedVideoRetriever
import com.lantezo.app.chat.answer
import com.lantezo.app.chat.jpeg
import com.lantezo.app.chat.nextLaunch
import com.lantezo.app.chat.pickable
import com.lantezo.app.chat.text
import com.lantezo.app.contact.clickText
import com.lantezo.app.contact.waitForText
import com.lantezo.stub.Posts
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Publish a text post for friends, a post of nine images with the uploads' progress, and one with a video (a phone tall enough for nine tiles). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PickedVideoRetriever::class], qualifiers = "w411dp-h891dp")
class PublishTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun textImagesAndVideoPostsArePublished() {
        val stand = ChatStand()
        stand.signIn()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var activity: Activity
            // Keeps the activity so picker launches can be answered with a result intent.
            scenario.onActivity { activity = it }
            compose.openDiscover()

            compose.compose("hello moments")
            compose.clickText("仅好友")
            publish()
            // The composer title disappearing marks the publish as finished.
            compose.waitForText("发表动态", gone = true)
            compose.waitForText("hello moments")
            // last() reads the stub's newest post, so its visibility shows the friends-only choice
            // reached the server.
            assertEquals("friends", last(stand).visibility)

            compose.compose("nine")
            compose.clickText("图片")
            // Ten images are offered, but the post must keep only nine.
            val uris = (1..10).map { pickable("p$it.jpg", jpeg()) }
            // The first URI seeds the ClipData and the other nine are added as items, as in a
            // multi-select result.
            val clip = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
            answer(activity, compose.nextLaunch(activity), Intent().apply { clipData = clip })
            compose.waitForText("图片", gone = true)
            // Publishing while the stub's lock is held lets the test see the 1/9 progress label
            // before the block ends and the stub is free again.
            stand.stub.withLock {
                publish()
                compose.waitForText("正在上传 1/9…")
            }
            compose.waitForText("发表动态", gone = true)
            // Exactly nine media entries, all images: the tenth pick was dropped.
            assertEquals(List(9) { "image" }, last(stand).media.map { it["type"] })

            compose.compose("a clip")
            compose.clickText("视频")
            // Tapped twice, so two picker launches are pending. They are answered in the order
            // they were taken.
            compose.clickText("视频")
            val first = compose.nextLaunch(activity)
            val second = compose.nextLaunch(activity)
            answer(activity, first, Intent().setData(pickable("clip.mp4", ByteArray(4096) { it.toByte() })))
            compose.waitForText("视频", gone = true)
            // The second video arrives after one is already attached and must be refused with
            // moment_video_only_one.
            answer(activity, second, Intent().setData(pickable("other.mp4", ByteArray(100))))
            compose.waitForText(text(R.string.moment_video_only_one))
            publish()
            compose.waitForText("发表动态", gone = true)
            val video = last(stand).media.single()
            // 5000 ms is the duration expected while PickedVideoRetriever is shadowed.
            assertEquals(5_000L, video["durationMs"])
            // The thumbnail key names a JPEG file in the stub's store.
            assertEquals("image/jpeg", stand.stub.withLock { stand.stub.files.files[video["thumbKey"]]!!.mime })
        }
        stand.stub.shutdown()
    }

    /** Opens the composer from the top bar and types [content]. */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.compose(content: String) {
        // The top bar's 发表 is the first clickable match. publish() takes the last one, the
        // composer's button.
        onAllNodes(hasText("发表") and hasClickAction())[0].performClick()
        waitForText("发表动态")
        onNode(hasSetTextAction()).performTextInput(content)
    }

    /** Taps the composer's publish button. */
    private fun publish() = compose.onAllNodes(hasText("发表") and hasClickAction()).onLast().performClick()

    /**
     * Reads the newest post under the stub's lock.
     */
    private fun last(stand: ChatStand): Posts.Post = stand.stub.withLock { stand.stub.posts.posts.last() }
}

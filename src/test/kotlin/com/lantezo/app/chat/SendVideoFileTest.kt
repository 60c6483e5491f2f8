/*
 * PickedVideoRetriever is installed as a shadow, so the test sets the picked video's duration
 * through its durationMs. Three video picks are answered in turn. A file one byte over
 * MAX_VIDEO_BYTES is refused with chat_video_too_large, and a clip one millisecond over
 * MAX_VIDEO_MS is refused with chat_video_too_long. A 5-second clip is then uploaded together with
 * a JPEG cover stored under thumbKey. Last, a PDF pick goes out as a file message carrying its
 * name and MIME type.
 */
package com.lantezo.app.chat

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import com.lantezo.app.R
import com.lantezo.app.core.common.Constants
import com.lantezo.app.domain.model.MessageContent
import com.lantezo.app.domain.model.MessageStatus
import java.io.File
import java.io.RandomAccessFile
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Send a video (too large and too long ones refused, the cover uploaded too), then a file. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PickedVideoRetriever::class])
class SendVideoFileTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun videoWithCoverAndFileReachThePeer() {
        val stand = ChatStand()
        stand.inBobChat(compose) { activity ->

            val big = pickable("big.mp4", ByteArray(0))
            // pickable writes an empty file; setLength then grows that same cache file to
            // MAX_VIDEO_BYTES + 1 without holding those bytes in memory.
            RandomAccessFile(File(activity.cacheDir, "picked/big.mp4"), "rw").use { it.setLength(Constants.File.MAX_VIDEO_BYTES + 1) }
            compose.more(R.string.chat_more_video)
            answer(activity, compose.nextLaunch(activity), Intent().setData(big))
            compose.waitForText(text(R.string.chat_video_too_large))

            val clip = ByteArray(4096) { (it * 7).toByte() }
            // The clip is only 4096 bytes, so this time the duration is the one limit it breaks,
            // by exactly one millisecond.
            PickedVideoRetriever.durationMs = Constants.File.MAX_VIDEO_MS + 1
            compose.more(R.string.chat_more_video, open = false)
            answer(activity, compose.nextLaunch(activity), Intent().setData(pickable("long.mp4", clip)))
            compose.waitForText(text(R.string.chat_video_too_long))

            PickedVideoRetriever.durationMs = 5_000
            compose.more(R.string.chat_more_video, open = false)
            answer(activity, compose.nextLaunch(activity), Intent().setData(pickable("clip.mp4", clip)))
            // Only the accepted clip reaches Bob, so the first video frame he receives is the
            // 5-second one.
            val video = stand.bob.await("new_message") { it["contentType"].asString == "video" }["attachment"].asJsonObject
            assertEquals(5_000L, video["durationMs"].asLong)
            assertEquals(320, video["width"].asInt)
            stand.stub.withLock {
                assertArrayEquals(clip, stand.stub.files.files[video["key"].asString]!!.bytes)
                // The cover is stored as a separate file under thumbKey, with a JPEG MIME type.
                assertEquals("image/jpeg", stand.stub.files.files[video["thumbKey"].asString]!!.mime)
            }

            val doc = "report".toByteArray()
            compose.more(R.string.chat_more_file, open = false)
            answer(activity, compose.nextLaunch(activity), Intent().setData(pickable("report.pdf", doc)))
            // The pick is resolved off the main thread and sent from it, so the main looper runs meanwhile.
            compose.waitUntil(15_000) {
                compose.waitForIdle()
                messages(stand.bobChat).any { it.content is MessageContent.File && it.status == MessageStatus.SENT }
            }
            val file = stand.bob.await("new_message") { it["contentType"].asString == "file" }["attachment"].asJsonObject
            // The file message keeps the picked name and carries a MIME type of application/pdf.
            assertEquals("report.pdf", file["name"].asString)
            assertEquals("application/pdf", file["mime"].asString)
            assertArrayEquals(doc, stand.stub.withLock { stand.stub.files.files[file["key"].asString]!!.bytes })
        }
    }
}

/*
 * Runs the app under Robolectric against the server held by ChatStand's stub, with Bob sending an
 * image and then a 7-second video whose bytes were first put into the stub's file store. The test
 * opens each bubble full screen, taps save, and checks what a GalleryProvider registered under the
 * MediaStore authority received. The photo is saved first, so gallery.saved[0] is the image and
 * gallery.saved[1] the video, and the assertions depend on that order. The save helper compares
 * the provider's entry count before and after one tap, so each save must add exactly one entry.
 */
package com.lantezo.app.chat

import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.lantezo.app.MainActivity
import com.lantezo.app.R
import com.lantezo.app.core.di.AppContainer
import com.lantezo.app.core.util.MediaCache
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Open a received image and a received video full screen from their bubbles, and save each to the gallery. */
@RunWith(RobolectricTestRunner::class)
class MediaPreviewTest {

    /**
     * The rule hosts no content of its own: ActivityScenario starts MainActivity, and the compose
     * queries find whatever that activity shows.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun imageAndVideoOpenFullScreenAndSave() {
        val stand = ChatStand()
        stand.signIn()
        val photo = jpeg()
        val clip = ByteArray(3000) { (it % 251).toByte() }
        // Both puts run under the stub's lock with Bob as owner, and the keys they return are what
        // the messages below carry in their attachment maps.
        val (photoKey, clipKey) = stand.stub.withLock {
            stand.stub.files.put("p.jpg", "image/jpeg", photo, stand.bob.userId).key to
                stand.stub.files.put("c.mp4", "video/mp4", clip, stand.bob.userId).key
        }
        stand.bob.sendMessage(stand.me, "image", null, mapOf("key" to photoKey, "name" to "p.jpg", "mime" to "image/jpeg", "size" to photo.size))
        // A durationMs of 7_000 is what the chat shows as 0:07, the text the later steps wait for
        // and tap.
        stand.bob.sendMessage(stand.me, "video", null, mapOf("key" to clipKey, "name" to "c.mp4", "mime" to "video/mp4", "size" to clip.size, "durationMs" to 7_000))
        // Registering the provider under MediaStore's authority sends the app's gallery writes
        // here, where each save is kept as a Uri and MIME type pair.
        val gallery = Robolectric.setupContentProvider(GalleryProvider::class.java, MediaStore.AUTHORITY)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForText("Bob")
            compose.onNodeWithText("Bob").performClick()

            compose.waitForText("0:07")
            // This takes the first node that declares a long-click action and clicks it; the image
            // assertions after the save require that node to be the photo's bubble.
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick)).onFirst().performClick()
            save(gallery)
            // The saved Uri minus its last segment must be the images collection, e.g. a Uri
            // ending in /images/media/5 becomes the collection Uri ending in /images/media.
            assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString(), gallery.saved[0].first.toString().substringBeforeLast('/'))
            assertArrayEquals(photo, gallery.bytes(gallery.saved[0].first))
            // Back closes the image preview and returns to the chat before the video is opened.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

            compose.waitForText("0:07")
            compose.onNodeWithText("0:07").performClick()
            // Save is tapped only after the cached video file reaches the clip's 3000 bytes, so
            // the gallery gets the complete download.
            compose.waitUntil(10_000) { MediaCache.file(AppContainer.context, clipKey).length() == clip.size.toLong() }
            save(gallery)
            assertEquals("video/mp4", gallery.saved[1].second)
            assertArrayEquals(clip, gallery.bytes(gallery.saved[1].first))
        }
        // The stub is shut down only after the scenario has closed the activity.
        stand.stub.shutdown()
    }

    /** Taps "save" on the full-screen preview titled Bob and waits for the success notice. */
    private fun save(gallery: GalleryProvider) {
        compose.waitForText("Bob")
        // With the count taken before the tap, the final check proves exactly one new entry, e.g.
        // 1 before the video save and 2 after it.
        val before = gallery.saved.size
        compose.onNodeWithContentDescription(text(R.string.media_save)).performClick()
        compose.waitForText(text(R.string.media_save_success))
        assertEquals(before + 1, gallery.saved.size)
    }
}

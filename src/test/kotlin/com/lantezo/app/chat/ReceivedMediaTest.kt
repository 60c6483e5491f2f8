/*
 * Bob sends three messages whose attachments sit in the stub's file store: a 3-second voice, a
 * 2-second voice, and a PDF. ShadowMediaPlayer is set to fail on the cached path of the 2-second
 * voice, and a create listener keeps hold of the latest player. This lets the test inspect each
 * new player's data source and state. Tapping the good voice checks that playback starts from
 * VoiceCache's file holding the server's bytes, and that the broken voice's player ends in END.
 * Tapping the file checks for an ACTION_VIEW intent whose Uri and cached copy both hold the PDF
 * bytes.
 */
package com.lantezo.app.chat

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.lantezo.app.MainActivity
import com.lantezo.app.core.di.AppContainer
import com.lantezo.app.ui.feature.chat.FileCache
import com.lantezo.app.ui.feature.chat.VoiceCache
import java.io.File
import java.io.IOException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Play a received voice message and open a received file, each downloaded into the app's cache first; a voice that can't be read frees its player. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class ReceivedMediaTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun receivedVoicePlaysAndFileOpens() {
        val stand = ChatStand()
        stand.signIn()
        val audio = ByteArray(1500) { it.toByte() }
        val doc = "minutes".toByteArray()
        val (voiceKey, docKey) = stand.stub.withLock {
            stand.stub.files.put("v.m4a", "audio/m4a", audio, stand.bob.userId).key to
                stand.stub.files.put("notes.pdf", "application/pdf", doc, stand.bob.userId).key
        }
        // The broken voice gets its own key, and so its own cache path, so the exception
        // registered below affects only that message.
        val brokenKey = stand.stub.withLock { stand.stub.files.put("b.m4a", "audio/m4a", audio, stand.bob.userId).key }
        stand.bob.sendMessage(stand.me, "voice", null, mapOf("key" to voiceKey, "name" to "v.m4a", "mime" to "audio/m4a", "size" to audio.size, "durationMs" to 3_000))
        stand.bob.sendMessage(stand.me, "voice", null, mapOf("key" to brokenKey, "name" to "b.m4a", "mime" to "audio/m4a", "size" to audio.size, "durationMs" to 2_000))
        stand.bob.sendMessage(stand.me, "file", null, mapOf("key" to docKey, "name" to "notes.pdf", "mime" to "application/pdf", "size" to doc.size))
        // The device's decoder: any audio plays for 3 s, but the broken one can't be read.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_000, 0) }
        // The failure is keyed to the path VoiceCache uses for the broken key, so it fires only
        // when a player is given that file.
        ShadowMediaPlayer.addException(DataSource.toDataSource(VoiceCache.file(AppContainer.context, brokenKey).absolutePath), IOException("unreadable"))
        var player: ShadowMediaPlayer? = null
        // Each player created replaces the previous one in [player], which is how the later wait
        // can tell that a new one was made.
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var activity: Activity
            scenario.onActivity { activity = it }
            compose.waitForText("Bob")
            compose.onNodeWithText("Bob").performClick()

            // 0:03 is how the chat shows the good voice's durationMs of 3_000.
            compose.waitForText("0:03")
            compose.onNodeWithText("0:03").performClick()
            compose.waitUntil(10_000) { player?.state == ShadowMediaPlayer.State.STARTED }
            val cached = VoiceCache.file(AppContainer.context, voiceKey)
            // The player must read the downloaded cache file, and that file must hold exactly the
            // server's bytes.
            assertEquals(DataSource.toDataSource(cached.absolutePath), player!!.dataSource)
            assertArrayEquals(audio, cached.readBytes())

            // The broken voice fails to play, and its player is released all the same.
            val playing = player
            compose.onNodeWithText("0:02").performClick()
            // This requires a different player from the one that played, and END is the state
            // MediaPlayer reaches once it is released.
            compose.waitUntil(10_000) { player !== playing && player?.state == ShadowMediaPlayer.State.END }

            compose.onNodeWithText("notes.pdf").performClick()
            var view: Intent? = null
            // This polls until the activity has started something, and expects that to be the
            // viewer intent.
            compose.waitUntil(10_000) { view = shadowOf(activity).nextStartedActivity; view != null }
            assertEquals(Intent.ACTION_VIEW, view!!.action)
            assertEquals("application/pdf", view!!.type)
            // The opened copy is the FileCache path with the .pdf extension appended.
            val file = File(FileCache.file(AppContainer.context, docKey).path + ".pdf")
            // The content Uri given to the viewer must serve the PDF's bytes.
            assertArrayEquals(doc, activity.contentResolver.openInputStream(view!!.data!!)!!.readBytes())
            assertArrayEquals(doc, file.readBytes())
        }
        stand.stub.shutdown()
    }
}

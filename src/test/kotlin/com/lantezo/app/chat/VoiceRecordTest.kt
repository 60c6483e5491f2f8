package com.lantezo.app.chat

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lantezo.app.MainActivity
import com.lantezo.app.R
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaRecorder

/** Hold the talk button: a busy microphone fails cleanly, a hold under a second is refused, a longer one is sent as a voice message. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MicRecorder::class])
class VoiceRecordTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun heldTalkButtonSendsVoice() {
        val stand = ChatStand()
        stand.signIn()
        stand.bob.sendText(stand.me, "hi")
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("hi")
            compose.onNodeWithText("Bob").performClick()
            compose.onNodeWithContentDescription("switch-to-voice").performClick()
            val hold = text(R.string.chat_hold_to_talk)
            compose.waitForText(hold)

            // The microphone is busy: the start fails, and its recorder and empty file are freed.
            MicRecorder.busy = true
            compose.onNodeWithText(hold).performTouchInput { down(center) }
            compose.waitForText(text(R.string.chat_record_failed))
            compose.onNodeWithText(hold).performTouchInput { up() }
            assertEquals(ShadowMediaRecorder.STATE_RELEASED, MicRecorder.last!!.state)
            assertFalse(File(MicRecorder.last!!.outputPath).exists())
            MicRecorder.busy = false

            compose.onNodeWithText(hold).performTouchInput { down(center) }
            compose.waitForText(hold, count = 0)
            releaseAfter(0)
            compose.waitForText(text(R.string.chat_voice_too_short))

            compose.onNodeWithText(hold).performTouchInput { down(center) }
            compose.waitForText(hold, count = 0)
            releaseAfter(1_200)
            val voice = stand.bob.await("new_message") { it["contentType"].asString == "voice" }["attachment"].asJsonObject
            assertTrue(voice["durationMs"].asLong >= 1_000)
            assertEquals("audio/m4a", voice["mime"].asString)
            assertArrayEquals(MicRecorder.AUDIO, stand.stub.withLock { stand.stub.files.files[voice["key"].asString]!!.bytes })
        }
        stand.stub.shutdown()
    }

    /** Lifts the finger holding the talk bar after [ms], on the wall clock and on Robolectric's clock alike. */
    private fun releaseAfter(ms: Long) {
        Thread.sleep(ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        compose.onNodeWithContentDescription("switch-to-keyboard").performTouchInput { up() }
    }
}

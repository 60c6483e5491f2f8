package com.lantezo.app.chat

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.lantezo.app.R
import com.lantezo.app.core.common.Constants
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Bob types in his chat with Alice: her open chat shows it until he stops, or until his frames stop coming. */
@RunWith(RobolectricTestRunner::class)
class PeerTypingTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun peersTypingShowsAndGoes() {
        val stand = ChatStand()
        val typing = text(R.string.chat_typing)
        stand.inBobChat(compose) {
            stand.bob.send("typing", mapOf("conversationId" to "u:${stand.me}", "typing" to true))
            compose.waitForText(typing)
            stand.bob.send("typing", mapOf("conversationId" to "u:${stand.me}", "typing" to false))
            compose.waitForText(typing, count = 0)

            // Without typing=false the notice goes once no frame came for the expiry time (on Robolectric's clock).
            stand.bob.send("typing", mapOf("conversationId" to "u:${stand.me}", "typing" to true))
            compose.waitForText(typing)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.Time.TYPING_EXPIRE_MS))
            compose.waitForText(typing, count = 0)
        }
    }
}

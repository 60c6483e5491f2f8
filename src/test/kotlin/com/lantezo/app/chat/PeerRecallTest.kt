package com.lantezo.app.chat

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.lantezo.app.R
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Bob recalls a message he sent: Alice's open chat shows the recall hint in its place. */
@RunWith(RobolectricTestRunner::class)
class PeerRecallTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun peersRecallTurnsIntoTheHint() {
        val stand = ChatStand()
        stand.inBobChat(compose) {
            val seq = stand.bob.sendText(stand.me, "wrong chat, sorry")
            compose.waitForText("wrong chat, sorry")
            stand.bob.call("POST", "/api/messages/$seq/recall", emptyMap<String, Any>())
            compose.waitForText(text(R.string.chat_recalled_other))
            compose.waitForText("wrong chat, sorry", count = 0)
        }
    }
}

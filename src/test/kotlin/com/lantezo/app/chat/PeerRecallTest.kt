package com.lantezo.app.chat

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lantezo.app.R
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Bob recalls a message he sent: Alice's open chat shows the recall hint in its place, and so does
 * one he recalled while she was away, when the sync brings it.
 */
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

            stand.stub.withLock { stand.stub.hub.close(stand.me, null) }
            compose.waitForText(text(R.string.net_disconnected_retry))
            val away = stand.bob.sendText(stand.me, "sent while you were away")
            stand.bob.call("POST", "/api/messages/$away/recall", emptyMap<String, Any>())
            compose.onNodeWithText(text(R.string.net_disconnected_retry)).performClick()
            compose.waitForText(text(R.string.chat_recalled_other), count = 2)
        }
    }
}

/*
 * Drives registration through the app's own Compose screens against a StubServer. From the login
 * screen it opens the register form and submits a too-short password, which the app refuses with
 * no token stored. It then completes all four fields and expects the home screen, a LoggedIn auth
 * state and the stored username. startStubForApp runs before the activity launches, so the app's
 * server setting already names the stub when the screens first load.
 */
package com.lantezo.app.account

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.lantezo.app.MainActivity
import com.lantezo.app.R
import com.lantezo.app.core.di.AppContainer
import com.lantezo.app.data.repository.AuthState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Register through the app's own screens against the server's stand-in: local checks first, then home. */
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Resolves the string through the app's context, so the expected text matches what the screens
     * render.
     */
    private fun text(id: Int) = AppContainer.context.getString(id)

    /**
     * Polls for up to 20 s until at least one node shows the string; screen changes land
     * asynchronously, so acting on the next screen without this wait could find no node.
     */
    private fun waitForText(id: Int) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text(id)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun registerFromTheLoginScreenOpensHome() {
        val stub = startStubForApp()
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText(R.string.auth_go_register)
            compose.onNodeWithText(text(R.string.auth_go_register)).performClick()
            waitForText(R.string.auth_confirm_password)
            // Fields in order: username, password, confirm password, nickname.
            val fields = compose.onAllNodes(hasSetTextAction())
            fields[0].performTextInput("alice_1")
            // Five characters, enough to trip the length check while the other fields are still
            // empty.
            fields[1].performTextInput("short")
            // Requiring a click action as well as the text makes only the button match, not
            // another node with the same label.
            compose.onNode(hasText(text(R.string.auth_register_submit)) and hasClickAction()).performClick()
            waitForText(R.string.auth_err_password_too_short)
            // A blank token shows the refusal happened before any account was created or signed
            // in.
            assertTrue(AppContainer.sessionPrefs.accessToken.isNullOrBlank())

            // Replacement rather than input, since input would append to the earlier "short".
            fields[1].performTextReplacement("shorter-pass")
            fields[2].performTextInput("shorter-pass")
            fields[3].performTextInput("Alice")
            compose.onNode(hasText(text(R.string.auth_register_submit)) and hasClickAction()).performClick()
            // The contact tab's label appears only once home is showing.
            waitForText(R.string.tab_contact)
            assertTrue(AppContainer.authRepository.authState.value is AuthState.LoggedIn)
            assertEquals("alice_1", AppContainer.sessionPrefs.username)
        }
        stub.shutdown()
    }
}

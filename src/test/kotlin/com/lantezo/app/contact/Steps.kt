package com.lantezo.app.contact

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import com.lantezo.app.account.awaitConnected
import com.lantezo.app.core.common.ApiResult
import com.lantezo.app.core.di.AppContainer
import kotlinx.coroutines.runBlocking

/** The app's string [id], formatted with [args]. */
fun text(id: Int, vararg args: Any): String = AppContainer.context.getString(id, *args)

/** Registers the app's own user through the app, waits for its socket and returns its id. */
fun signUp(username: String, nickname: String): String = runBlocking {
    AppContainer.registerUseCase(username, "secret-123", nickname) as ApiResult.Success
    awaitConnected()
    AppContainer.sessionPrefs.userId!!
}

/** Waits until a node matches [matcher] (or, with [gone], until none does). */
fun ComposeTestRule.waitFor(matcher: SemanticsMatcher, gone: Boolean = false) = waitUntil(20_000) {
    onAllNodes(matcher).fetchSemanticsNodes().isEmpty() == gone
}

/** Waits until a node shows [text] (or, with [gone], until none does). */
fun ComposeTestRule.waitForText(text: String, gone: Boolean = false) = waitFor(hasText(text), gone)

/** Waits for the clickable node showing [text] and clicks it. */
fun ComposeTestRule.clickText(text: String) {
    waitFor(hasText(text) and hasClickAction())
    onNode(hasText(text) and hasClickAction()).performClick()
}

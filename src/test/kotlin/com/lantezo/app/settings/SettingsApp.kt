package com.lantezo.app.settings

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import com.lantezo.app.R
import com.lantezo.app.core.common.ApiResult
import com.lantezo.app.core.di.AppContainer
import com.lantezo.app.data.local.prefs.AppSettings
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue

/** The app's string [id]. */
fun text(id: Int): String = AppContainer.context.getString(id)

/** Waits until some node shows [text]. */
fun ComposeTestRule.waitForText(text: String) = waitUntil(20_000) {
    onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
}

/** Taps the clickable node that shows [text], scrolled into view or not. */
fun ComposeTestRule.tap(text: String) {
    waitForText(text)
    onNode(hasText(text) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
}

/** Registers [username] through the app, so MainActivity starts logged in. */
fun registerInApp(username: String) = runBlocking {
    assertTrue(AppContainer.registerUseCase(username, "secret-123", username.replaceFirstChar { it.uppercase() }) is ApiResult.Success)
}

/** Waits until the saved settings pass [check]; the main looper runs meanwhile, where the screens save them. */
fun ComposeTestRule.waitForSettings(check: (AppSettings) -> Boolean) = waitUntil(10_000) {
    waitForIdle()
    check(runBlocking { AppContainer.settingsPrefs.current() })
}

/** From home: the Me tab, then the own profile's settings entry. */
fun ComposeTestRule.openSettings() {
    tap(text(R.string.tab_me))
    tap(text(R.string.profile_settings_entry))
    waitForText(text(R.string.settings_title))
}

/*
 * Checks the About section of Settings against the stub's update service. The build's own version
 * code is published first, so the automatic check on start finds nothing newer, and no update
 * dialog appears after exactly one check. Publishing 33 / 1.4.0 then makes the manual check show
 * an optional update with its changelog, which "later" dismisses. The stub must count two checks
 * in total.
 */
package com.lantezo.app.settings

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import com.lantezo.app.BuildConfig
import com.lantezo.app.MainActivity
import com.lantezo.app.R
import com.lantezo.app.account.startStubForApp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * About in Settings: the build's version is shown. The check on start finds no newer version and
 * shows nothing; "check for updates" finds a newer, optional one, whose dialog "later" closes.
 */
@RunWith(RobolectricTestRunner::class)
class AboutTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun versionIsShownAndCheckForUpdatesRunsTheCheck() {
        val stub = startStubForApp()
        // This version code equals the build's, so the check does not treat it as newer.
        stub.updates.publish(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME, forceUpdate = false, apk = ByteArray(1024))
        registerInApp("ann")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.openSettings()
            compose.waitForText("${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
            // Waits for the start-up check before asserting there is no dialog. waitForIdle lets
            // any dialog it opened compose first.
            compose.waitUntil(10_000) { stub.updates.checks == 1 }
            compose.waitForIdle()
            assertEquals(0, compose.onAllNodesWithText(text(R.string.update_title)).fetchSemanticsNodes().size)

            // forceUpdate is false, which makes this an optional update whose dialog can be
            // dismissed with "later".
            stub.updates.publish(33, "1.4.0", forceUpdate = false, apk = ByteArray(1024), changelog = "Faster sync")
            compose.tap("检查更新")
            compose.waitForText(text(R.string.update_title))
            compose.waitForText("Faster sync")
            compose.tap(text(R.string.update_later))
            compose.waitUntil(10_000) { compose.onAllNodesWithText(text(R.string.update_title)).fetchSemanticsNodes().isEmpty() }
            // Two checks: one at start and one from the button.
            assertEquals(2, stub.updates.checks)
        }
        stub.shutdown()
    }
}

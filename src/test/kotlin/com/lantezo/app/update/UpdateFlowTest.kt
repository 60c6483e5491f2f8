/*
 * Drives the update dialog shown at app start against the test server's update publisher. Each
 * step publishes a build with a fixed APK and a throttled download rate, launches the activity,
 * and watches the dialog, the download percentage and the install intent. The first launch covers
 * an optional update cancelled mid-download. The second republishes the same bytes as a forced
 * update and follows it to the intent that hands the downloaded file to the installer.
 */
package com.lantezo.app.update

import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.content.FileProvider
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import com.lantezo.app.MainActivity
import com.lantezo.app.R
import com.lantezo.app.account.startStubForApp
import com.lantezo.app.core.di.AppContainer
import com.lantezo.app.settings.tap
import com.lantezo.app.settings.text
import com.lantezo.app.settings.waitForText
import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Optional update on start: "later" during the download stops it. Forced update on start: the
 * dialog can't be dismissed; "update now" downloads the APK with progress and hands it to the
 * installer through the manifest's FileProvider.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateFlowTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun forcedUpdateDownloadsAndInstalls() {
        val stub = startStubForApp()
        // A fixed seed gives the same 256 KiB on each run; these bytes are compared with the saved
        // file at the end.
        val apk = Random(7).nextBytes(256 * 1024)
        stub.updates.publish(39, "1.9.0", forceUpdate = false, apk = apk)
        // 256 KiB at 128 KiB/s takes about two seconds, leaving time to see a percentage and press
        // later.
        stub.updates.bytesPerSecond = 128L * 1024
        val context = AppContainer.context
        // The user has allowed this app to install packages.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.tap(text(R.string.update_now))
            compose.waitUntil(20_000) { downloadShowsProgress() }
            compose.tap(text(R.string.update_later))
            // Past the download's two seconds: no dialog came back and nothing was installed.
            Thread.sleep(2_500)
            compose.waitForIdle()
            assertEquals(0, compose.onAllNodesWithText(text(R.string.update_title)).fetchSemanticsNodes().size)
            scenario.onActivity { assertEquals(null, shadowOf(it).nextStartedActivity) }
        }
        stub.updates.publish(40, "2.0.0", forceUpdate = true, apk = apk)
        // At 256 KiB/s the forced download takes about one second.
        stub.updates.bytesPerSecond = 256L * 1024
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForText(text(R.string.update_force_hint))
            assertEquals(0, compose.onAllNodesWithText(text(R.string.update_later)).fetchSemanticsNodes().size)
            // A back press must not dismiss a forced dialog; the title is still expected
            // afterwards.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitForIdle()
            compose.waitForText(text(R.string.update_title))

            compose.tap(text(R.string.update_now))
            compose.waitForText(text(R.string.update_downloading))
            compose.waitUntil(20_000) { downloadShowsProgress() }
            var started: Intent? = null
            // nextStartedActivity removes the intent it returns, so the first one seen is kept in
            // started rather than read again.
            compose.waitUntil(20_000) {
                scenario.onActivity { started = shadowOf(it).nextStartedActivity }
                started != null
            }
            val intent = started!!
            // single() requires the package to declare exactly one provider, whose authority the
            // intent's uri must carry.
            val authority = context.packageManager
                .getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS).providers!!.single().authority
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("content", intent.data!!.scheme)
            assertEquals(authority, intent.data!!.authority)
            assertEquals("application/vnd.android.package-archive", intent.type)
            // The installer needs read permission on the content uri.
            assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            // The uri is the downloaded file's, and that file holds the served APK.
            val file = File(context.getExternalFilesDir(null), "apk").listFiles()!!.single()
            assertEquals(FileProvider.getUriForFile(context, authority, file), intent.data)
            assertArrayEquals(apk, file.readBytes())
        }
        stub.shutdown()
    }

    /** Whether the dialog shows a download between 1 % and 99 %. */
    private fun downloadShowsProgress() =
        compose.onAllNodesWithText("%", substring = true).fetchSemanticsNodes().any {
            // Matches 1 to 99 right before % after a word boundary: "45%" matches, while "0%" and
            // "100%" do not, since "00%" has no boundary and no leading nonzero digit.
            it.config.toString().contains(Regex("""\b([1-9]\d?)%"""))
        }
}

/*
 * Checks the Settings storage section against the app's cache directory. Known files are written
 * into the cache before launch; the test then waits for the shown size, clears the cache, and
 * checks that both the label and the directory end up empty.
 */
package com.lantezo.app.settings

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.lantezo.app.MainActivity
import com.lantezo.app.R
import com.lantezo.app.account.startStubForApp
import com.lantezo.app.core.di.AppContainer
import com.lantezo.app.core.util.FileUtil
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Storage in Settings: the cache size is shown, and clearing empties the cache. */
@RunWith(RobolectricTestRunner::class)
class StorageTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun cacheSizeIsShownAndClearingEmptiesIt() {
        val stub = startStubForApp()
        registerInApp("ann")
        val cache = AppContainer.context.cacheDir
        File(cache, "voice").mkdirs()
        // 300 KiB here plus 40 KiB below make 340 KiB, written before the activity starts.
        File(cache, "voice/a.m4a").writeBytes(ByteArray(300 * 1024))
        File(cache, "b.jpg").writeBytes(ByteArray(40 * 1024))
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.openSettings()
            // The expected label is built with the same size and format helpers rather than a
            // literal, so any other cache contents are counted too.
            compose.waitForText(FileUtil.formatSize(FileUtil.cacheSize(AppContainer.context)))

            compose.tap(text(R.string.settings_clear_cache))
            compose.waitForText(text(R.string.settings_cache_cleared))
            compose.waitForText("0 B")
            // listFiles() may return null, which is taken as empty; the voice subdirectory has to
            // be gone as well.
            assertEquals(0, cache.listFiles().orEmpty().size)
        }
        stub.shutdown()
    }
}

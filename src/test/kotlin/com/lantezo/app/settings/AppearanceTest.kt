package com.lantezo.app.settings

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import com.lantezo.app.MainActivity
import com.lantezo.app.R
import com.lantezo.app.account.startStubForApp
import com.lantezo.app.data.local.prefs.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Appearance from Settings: theme mode, motion and glass quality are saved, and the running app
 * follows them (the device is in night mode, so "system" is dark).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "night")
class AppearanceTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    /** Mean brightness (0..1) of the activity's window as drawn. */
    private fun brightness(scenario: ActivityScenario<MainActivity>): Float {
        var mean = 0f
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val samples = (1..9).flatMap { x -> (1..9).map { y -> bitmap.getPixel(view.width * x / 10, view.height * y / 10) } }
            mean = samples.map { (Color.red(it) + Color.green(it) + Color.blue(it)) / 765f }.average().toFloat()
        }
        return mean
    }

    private fun pick(scenario: ActivityScenario<MainActivity>, label: Int, mode: String, dark: Boolean) {
        compose.tap(text(label))
        compose.waitForSettings { it.themeMode == mode }
        compose.waitUntil(10_000) { (brightness(scenario) < 0.5f) == dark }
    }

    @Test
    fun appearanceIsSavedAndFollowed() {
        val stub = startStubForApp()
        registerInApp("ann")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.openSettings()
            compose.waitUntil(10_000) { brightness(scenario) < 0.5f }
            pick(scenario, R.string.settings_theme_light, AppSettings.THEME_LIGHT, dark = false)
            pick(scenario, R.string.settings_theme_dark, AppSettings.THEME_DARK, dark = true)
            pick(scenario, R.string.settings_theme_light, AppSettings.THEME_LIGHT, dark = false)
            pick(scenario, R.string.settings_theme_system, AppSettings.THEME_SYSTEM, dark = true)

            // Switches in screen order: motion, high-quality glass.
            val switches = compose.onAllNodes(isToggleable())
            switches[0].performSemanticsAction(SemanticsActions.OnClick)
            switches[1].performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForSettings { !it.motionEnabled && it.glassQuality == 0f }

            // Motion off: going back takes the reduced 120 ms transition (about 180 ms in frames), not
            // the full 240 ms one (about 290 ms).
            compose.mainClock.autoAdvance = false
            // The top bar's back arrow is the screen's first clickable.
            compose.onAllNodes(hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
            compose.mainClock.advanceTimeBy(232)
            assertEquals(0, compose.onAllNodesWithText(text(R.string.settings_theme)).fetchSemanticsNodes().size)
            compose.mainClock.autoAdvance = true
        }
        stub.shutdown()
    }
}

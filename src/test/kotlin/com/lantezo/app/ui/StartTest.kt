/*
 * Launches the main activity with no saved session and checks that the login form appears once the
 * splash passes. A second test swaps the activity's content for its own navigation host so it can
 * hold the controller and drive it through every route.
 */
package com.lantezo.app.ui

import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.lantezo.app.AppNavHost
import com.lantezo.app.MainActivity
import com.lantezo.app.R
import com.lantezo.app.ui.navigation.Screen
import com.lantezo.app.ui.theme.LanteZoTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The app starts from its launcher activity with no saved session: splash, then the login form. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun text(id: Int) = ApplicationProvider.getApplicationContext<android.content.Context>().getString(id)

    /**
     * Polls for up to 15 s so the splash can hand over to login; an empty match yields an empty
     * list, not a failure, so it can be retried.
     */
    private fun waitForLogin() = compose.waitUntil(15_000) {
            compose.onAllNodesWithText(text(R.string.auth_login_submit)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun startWithoutSessionShowsLoginForm() {
        waitForLogin()
        compose.onNodeWithText(text(R.string.auth_username)).assertExists()
        compose.onNodeWithText(text(R.string.auth_password)).assertExists()
        compose.onNodeWithText(text(R.string.auth_go_register)).assertExists()
    }

    @Test
    fun everyRouteOpensItsScreen() {
        lateinit var nav: NavHostController
        compose.runOnUiThread {
            // The content is set on the UI thread and the controller is captured inside
            // composition, so nav is only usable after this block has composed.
            compose.activity.setContent {
                nav = rememberNavController()
                LanteZoTheme { AppNavHost(reducedMotion = true, navController = nav) }
            }
        }
        waitForLogin()
        // Each key is a concrete route and each value is the pattern its destination is registered
        // under; for example chat("u:bob", "Bob") must land on CHAT with its arguments filled in.
        // LOGIN comes last, so the walk ends on the screen it started from.
        val routes = mapOf(
            Screen.REGISTER to Screen.REGISTER,
            Screen.HOME to Screen.HOME,
            Screen.ME to Screen.ME,
            Screen.SETTINGS to Screen.SETTINGS,
            Screen.SEARCH_USER to Screen.SEARCH_USER,
            Screen.FRIEND_REQUEST to Screen.FRIEND_REQUEST,
            Screen.CREATE_GROUP to Screen.CREATE_GROUP,
            Screen.chat("u:bob", "Bob") to Screen.CHAT,
            Screen.profile("bob") to Screen.PROFILE,
            Screen.groupInfo("g1") to Screen.GROUP_INFO,
            Screen.mediaPreview("k1") to Screen.MEDIA_PREVIEW,
            Screen.momentsDetail("p1") to Screen.MOMENTS_DETAIL,
            Screen.LOGIN to Screen.LOGIN,
        )
        routes.forEach { (route, pattern) ->
            compose.runOnUiThread { nav.navigate(route) }
            compose.waitForIdle()
            // currentDestination.route holds the registered pattern, not the string passed to
            // navigate, hence the comparison with the map's value.
            assertEquals(pattern, nav.currentDestination?.route)
        }
    }
}

/*
 * Hosts the whole UI in one activity. It collects the saved settings, turns themeMode,
 * glassQuality and motionEnabled into LanteZoTheme arguments, and composes the navigation graph
 * and the update-check host inside that theme. AppNavHost starts at the splash route, which
 * replaces itself with home or login. It then maps each Screen route to a destination composable,
 * sharing one back callback that pops the stack. Transitions for every route come from
 * NavTransitions and switch to their reduced form when motion is turned off.
 */
package com.lantezo.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.lantezo.app.core.di.AppContainer
import com.lantezo.app.data.local.prefs.AppSettings
import com.lantezo.app.ui.feature.profile.ProfileScreen
import com.lantezo.app.ui.feature.splash.SplashScreen
import com.lantezo.app.ui.feature.update.UpdateCheckHost
import com.lantezo.app.ui.glass.GlassQuality
import com.lantezo.app.ui.navigation.ChatDestination
import com.lantezo.app.ui.navigation.CreateGroupDestination
import com.lantezo.app.ui.navigation.FriendRequestDestination
import com.lantezo.app.ui.navigation.GroupInfoRoute
import com.lantezo.app.ui.navigation.HomeDestination
import com.lantezo.app.ui.navigation.LoginDestination
import com.lantezo.app.ui.navigation.MediaPreviewRoute
import com.lantezo.app.ui.navigation.NavTransitions
import com.lantezo.app.ui.navigation.PostDetailRoute
import com.lantezo.app.ui.navigation.ProfileRoute
import com.lantezo.app.ui.navigation.RegisterDestination
import com.lantezo.app.ui.navigation.Screen
import com.lantezo.app.ui.navigation.SearchUserDestination
import com.lantezo.app.ui.navigation.SettingsRoute
import com.lantezo.app.ui.theme.LanteZoTheme

/**
 * 唯一的 Activity：主题（读取已保存的设置）+ 导航图 + 更新检查。
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // AppSettings() is used until the settings flow emits, so the first frame is themed
            // from default settings before the saved ones arrive.
            val settings by AppContainer.settingsPrefs.settings.collectAsState(initial = AppSettings())
            LanteZoTheme(
                darkTheme = when (settings.themeMode) {
                    // Only explicit dark or light modes override the system; any other themeMode
                    // value follows isSystemInDarkTheme().
                    AppSettings.THEME_DARK -> true
                    AppSettings.THEME_LIGHT -> false
                    else -> isSystemInDarkTheme()
                },
                glassQuality = when {
                    // glassQuality is a float: 1 or above gives HIGH, 0 or below gives OFF, and
                    // anything between, such as 0.5, gives BALANCED.
                    settings.glassQuality >= 1f -> GlassQuality.HIGH
                    settings.glassQuality <= 0f -> GlassQuality.OFF
                    else -> GlassQuality.BALANCED
                },
                motionEnabled = settings.motionEnabled,
            ) {
                // With motion disabled the nav host gets reducedMotion = true; UpdateCheckHost is
                // composed after it in the same theme content.
                AppNavHost(reducedMotion = !settings.motionEnabled)
                UpdateCheckHost()
            }
        }
    }
}

/** 导航图：从启动页开始，注册 [Screen] 中的每个路由。 */
@Composable
internal fun AppNavHost(reducedMotion: Boolean, navController: NavHostController = rememberNavController()) {
    // Shared by routes whose screens only need a back action; the Boolean that popBackStack
    // returns is ignored.
    val back: () -> Unit = { navController.popBackStack() }
    // Builds a nullable string argument for a given name, so routes that list it can be navigated
    // to without that value.
    val optional = { name: String -> navArgument(name) { type = NavType.StringType; nullable = true } }
    NavHost(
        navController = navController,
        startDestination = Screen.SPLASH,
        enterTransition = { NavTransitions.enter(reducedMotion) },
        exitTransition = { NavTransitions.exit(reducedMotion) },
        popEnterTransition = { NavTransitions.popEnter(reducedMotion) },
        popExitTransition = { NavTransitions.popExit(reducedMotion) },
    ) {
        composable(Screen.SPLASH) {
            // Both exits pop splash inclusively, so pressing back from home or login does not
            // return to the splash screen.
            SplashScreen(
                onLoggedIn = { navController.navigate(Screen.HOME) { popUpTo(Screen.SPLASH) { inclusive = true } } },
                onNeedLogin = { navController.navigate(Screen.LOGIN) { popUpTo(Screen.SPLASH) { inclusive = true } } },
            )
        }
        // Login, register and home each wrap the nav controller in a destination object and invoke
        // it with the back stack entry inside that object's scope.
        composable(Screen.LOGIN) { with(LoginDestination(navController)) { invoke(it) } }
        composable(Screen.REGISTER) { with(RegisterDestination(navController)) { invoke(it) } }
        composable(Screen.HOME) { with(HomeDestination(navController)) { invoke(it) } }
        composable(Screen.ME) {
            // The own-profile screen reads the user id from session prefs when composed, with a
            // missing id becoming an empty string; on logout, popUpTo(0) inclusive clears the
            // entire back stack before login is shown.
            ProfileScreen(
                userId = AppContainer.sessionPrefs.userId.orEmpty(),
                isSelf = true,
                onBack = back,
                onOpenChat = { id, name -> navController.navigate(Screen.chat(id, name)) },
                onLoggedOut = { navController.navigate(Screen.LOGIN) { popUpTo(0) { inclusive = true } } },
                onOpenSettings = { navController.navigate(Screen.SETTINGS) },
            )
        }
        composable(Screen.SETTINGS) { SettingsRoute(it, back) }
        composable(Screen.SEARCH_USER) { SearchUserDestination(it, back, navController) }
        composable(Screen.FRIEND_REQUEST) { FriendRequestDestination(it, back, navController) }
        composable(Screen.CREATE_GROUP) { CreateGroupDestination(it, back, navController) }
        // The title argument is nullable here, so callers may open a chat without passing a title.
        composable(Screen.CHAT, listOf(optional(Screen.ARG_TITLE))) { ChatDestination(it, back, navController) }
        composable(Screen.PROFILE, listOf(optional(Screen.ARG_IS_SELF))) { ProfileRoute(it, back, navController) }
        composable(Screen.GROUP_INFO) { GroupInfoRoute(it, back, navController) }
        // Key, type and title are all nullable string arguments for the preview route.
        composable(
            Screen.MEDIA_PREVIEW,
            listOf(optional(Screen.ARG_MEDIA_KEY), optional(Screen.ARG_MEDIA_TYPE), optional(Screen.ARG_TITLE)),
        ) { MediaPreviewRoute(it, back) }
        composable(Screen.MOMENTS_DETAIL) { PostDetailRoute(it, back, navController) }
    }
}

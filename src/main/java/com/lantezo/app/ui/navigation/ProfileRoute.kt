/*
 * Shows a user's profile from the user id and self flag in the arguments, wiring chat, settings
 * and logout callbacks to navigation.
 */
package com.lantezo.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lantezo.app.ui.feature.profile.ProfileScreen

@Composable
fun AnimatedContentScope.ProfileRoute(entry: NavBackStackEntry, back: () -> Unit, navController: NavHostController) {
    val userId = entry.arguments?.getString(Screen.ARG_USER_ID) ?: ""
    // The self flag arrives as a string; only "true" in any letter case parses to true, and a
    // missing flag gives false.
    val isSelf = entry.arguments?.getString(Screen.ARG_IS_SELF)?.toBoolean() ?: false
    ProfileScreen(
        userId = userId,
        isSelf = isSelf,
        onBack = back,
        onOpenChat = { id, name -> navController.navigate(Screen.chat(id, name)) },
        onLoggedOut = {
            navController.navigate(Screen.LOGIN) {
                popUpTo(0) {
                    inclusive = true
                }
            }
        },
        onOpenSettings = { navController.navigate(Screen.SETTINGS) },
    )
}

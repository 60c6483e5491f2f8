/*
 * Connects the login screen's callbacks to navigation: success replaces the login entry with home,
 * and the register link pushes register on top of login.
 */
package com.lantezo.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lantezo.app.ui.feature.auth.LoginScreen

class LoginDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        LoginScreen(
            onSuccess = {
                navController.navigate(Screen.HOME) {
                    // Removing login here means back from home does not reopen the login form.
                    popUpTo(Screen.LOGIN) { inclusive = true }
                }
            },
            onGoRegister = {
                navController.navigate(Screen.REGISTER)
            },
        )
    }
}

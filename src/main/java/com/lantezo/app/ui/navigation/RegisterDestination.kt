/*
 * Connects register screen callbacks to navigation; success and back both drop the register entry,
 * going to home or login.
 */
package com.lantezo.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lantezo.app.ui.feature.auth.RegisterScreen

class RegisterDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        RegisterScreen(
            onSuccess = {
                navController.navigate(Screen.HOME) {
                    popUpTo(Screen.REGISTER) { inclusive = true }
                }
            },
            onBack = {
                navController.navigate(Screen.LOGIN) {
                    popUpTo(Screen.REGISTER) { inclusive = true }
                    // After the pop, a login entry that opened register is already on top, so
                    // single-top reuses it instead of stacking a second login.
                    launchSingleTop = true
                }
            },
        )
    }
}

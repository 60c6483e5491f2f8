package com.lantezo.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
fun AnimatedContentScope.HomeNavigation(entry: NavBackStackEntry, navController: NavHostController) {
    // launchSingleTop keeps a second "home" from being pushed when "home" is already on top. The
    // effect navigates once when this destination enters, not on every recomposition.
    LaunchedEffect(Unit) {
        navController.navigate(Screen.HOME) {
            launchSingleTop = true
        }
    }
}

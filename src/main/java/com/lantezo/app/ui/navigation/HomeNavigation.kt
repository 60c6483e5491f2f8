package com.lantezo.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
fun AnimatedContentScope.HomeNavigation(entry: NavBackStackEntry, navController: NavHostController) {
    // launchSingleTop keeps a second "home" from being pushed when "home" is already on top.
    navController.navigate("home") {
        launchSingleTop = true
    }
}

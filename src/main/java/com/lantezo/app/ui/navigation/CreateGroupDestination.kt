/*
 * Hosts CreateGroupScreen, sending back to the caller and, once a group exists, opening that
 * group's info page.
 */
package com.lantezo.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lantezo.app.ui.feature.group.CreateGroupScreen

@Composable
fun AnimatedContentScope.CreateGroupDestination(
    entry: NavBackStackEntry,
    back: () -> Unit,
    navController: NavHostController,
) {
    CreateGroupScreen(
        onBack = back,
        onCreated = { id ->
            navController.navigate(Screen.groupInfo(id)) {
                // Removing CREATE_GROUP inclusively takes the form off the stack, so back from
                // group info skips it.
                popUpTo(Screen.CREATE_GROUP) { inclusive = true }
            }
        },
    )
}

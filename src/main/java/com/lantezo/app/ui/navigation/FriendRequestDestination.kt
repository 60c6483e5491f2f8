/*
 * Hosts FriendRequestScreen, sending back to the caller and its open-chat callback to a chat route
 * built from the id and title.
 */
package com.lantezo.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lantezo.app.ui.feature.friend.FriendRequestScreen

@Composable
fun AnimatedContentScope.FriendRequestDestination(
    entry: NavBackStackEntry,
    back: () -> Unit,
    navController: NavHostController,
) {
    // The chat is pushed on top, so back from it returns to the request list.
    FriendRequestScreen(
        onBack = back,
        onOpenChat = { id, title -> navController.navigate(Screen.chat(id, title)) },
    )
}

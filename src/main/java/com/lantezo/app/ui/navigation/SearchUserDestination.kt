/*
 * Hosts SearchUserScreen, sending back to the caller and its open-chat callback to a chat route
 * for the chosen id and title.
 */
package com.lantezo.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lantezo.app.ui.feature.search.SearchUserScreen

@Composable
fun AnimatedContentScope.SearchUserDestination(
    entry: NavBackStackEntry,
    back: () -> Unit,
    navController: NavHostController,
) {
    // The chat is pushed on top of the search, so back from it returns to the search results.
    SearchUserScreen(
        onBack = back,
        onOpenChat = { id, title -> navController.navigate(Screen.chat(id, title)) },
    )
}

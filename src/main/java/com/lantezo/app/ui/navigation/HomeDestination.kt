package com.lantezo.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lantezo.app.ui.feature.home.HomeScreen

class HomeDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Routes with arguments are built by Screen helpers; the rest are Screen route constants, and
        // navigate throws if a name does not match a route registered in the graph.
        HomeScreen(
            onOpenChat = { convId, title -> navController.navigate(Screen.chat(convId, title)) },
            onOpenSearch = { navController.navigate(Screen.SEARCH_USER) },
            onOpenRequests = { navController.navigate(Screen.FRIEND_REQUEST) },
            onOpenCreateGroup = { navController.navigate(Screen.CREATE_GROUP) },
            onOpenProfile = { uid, own -> navController.navigate(Screen.profile(uid, own)) },
            onOpenSettings = { navController.navigate(Screen.SETTINGS) },
            onOpenGroupInfo = { id -> navController.navigate(Screen.groupInfo(id)) },
            onOpenPost = { id -> navController.navigate(Screen.momentsDetail(id)) },
            onOpenMedia = { key, type -> navController.navigate(Screen.mediaPreview(key, type, "")) },
            onOpenLogin = {
                // The ended session's screens go with it, as on logout.
                navController.navigate(Screen.LOGIN) {
                    popUpTo(0) { inclusive = true }
                }
            }
        )
    }
}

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
        // Routes with arguments are built by Screen helpers; the rest are literal route names, and
        // navigate throws if a name does not match a route registered in the graph.
        HomeScreen(
            onChat = { convId, title -> navController.navigate(Screen.chat(convId, title)) },
            onSearchUser = { navController.navigate("search_user") },
            onFriendRequests = { navController.navigate("friend_request") },
            onCreateGroup = { navController.navigate("create_group") },
            onProfile = { uid, own -> navController.navigate(Screen.profile(uid, own)) },
            onSettings = { navController.navigate("settings") },
            onGroup = { id -> navController.navigate(Screen.groupInfo(id)) },
            onPost = { id -> navController.navigate(Screen.momentsDetail(id)) },
            onMedia = { key, type -> navController.navigate(Screen.mediaPreview(key, type, "")) },
            onLogout = {
                navController.navigate("login")
            }
        )
    }
}

/*
 * Shows one post's detail screen for the post id in the arguments, routing its profile and media
 * callbacks to the profile and media preview destinations.
 */
package com.lantezo.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lantezo.app.ui.feature.moments.PostDetailScreen

@Composable
fun AnimatedContentScope.PostDetailRoute(entry: NavBackStackEntry, back: () -> Unit, navController: NavHostController) {
    val postId = entry.arguments?.getString(Screen.ARG_POST_ID) ?: ""
    // Media opened from here is previewed with an empty title.
    PostDetailScreen(
        postId = postId,
        onBack = back,
        onOpenProfile = { uid, isSelf ->
            navController.navigate(Screen.profile(uid, isSelf))
        },
        onOpenMedia = { key, type -> navController.navigate(Screen.mediaPreview(key, type, "")) },
    )
}

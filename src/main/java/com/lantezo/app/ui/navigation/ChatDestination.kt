/*
 * Reads the conversation id and title from the back stack entry and passes them to ChatScreen,
 * turning its profile, group-info and media-preview callbacks into navigation calls whose routes
 * come from Screen's builders.
 */
package com.lantezo.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lantezo.app.ui.feature.chat.ChatScreen

/** 聊天页：缺失的路由参数按空字符串处理。 */
@Composable
fun AnimatedContentScope.ChatDestination(
    entry: NavBackStackEntry,
    back: () -> Unit,
    navController: NavHostController,
) {
    val convId = entry.arguments?.getString(Screen.ARG_CONV_ID).orEmpty()
    val title = entry.arguments?.getString(Screen.ARG_TITLE).orEmpty()
    // Each callback pushes a new page on top of the chat, so going back returns here; profiles
    // opened from a chat always pass isSelf = false.
    ChatScreen(
        convId = convId,
        title = title,
        onBack = back,
        onOpenProfile = { userId ->
            navController.navigate(Screen.profile(userId, isSelf = false))
        },
        onOpenGroupInfo = { groupId ->
            navController.navigate(Screen.groupInfo(groupId))
        },
        onPreviewMedia = { key, type, mediaTitle ->
            navController.navigate(Screen.mediaPreview(key, type, mediaTitle))
        },
    )
}

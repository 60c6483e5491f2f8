/*
 * Renders the group info screen for the group id in the entry's arguments and turns its chat and
 * profile callbacks into navigation calls.
 */
package com.lantezo.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lantezo.app.ui.feature.group.GroupInfoScreen

@Composable
fun AnimatedContentScope.GroupInfoRoute(entry: NavBackStackEntry, back: () -> Unit, navController: NavHostController) {
    // A missing bundle or argument gives an empty id, which is passed on as is.
    val groupId = entry.arguments?.getString(Screen.ARG_GROUP_ID) ?: ""
    GroupInfoScreen(
        groupId = groupId,
        onBack = back,
        onOpenChat = { id, name -> navController.navigate(Screen.chat(id, name)) },
        onOpenProfile = { uid -> navController.navigate(Screen.profile(uid, isSelf = false)) },
    )
}

/*
 * Shows the settings screen, forwarding only the caller's back action; the entry's arguments are
 * not read.
 */
package com.lantezo.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.lantezo.app.ui.feature.settings.SettingsScreen

@Composable
fun AnimatedContentScope.SettingsRoute(entry: NavBackStackEntry, back: () -> Unit) {
    SettingsScreen(
        onBack = back,
    )
}

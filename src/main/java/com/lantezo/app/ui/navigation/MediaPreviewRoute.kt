package com.lantezo.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.lantezo.app.ui.feature.media.MediaPreviewScreen

@Composable
fun AnimatedContentScope.MediaPreviewRoute(entry: NavBackStackEntry, back: () -> Unit) {
    val key = entry.arguments?.getString("key") ?: ""
    // Without a type argument, the preview treats the media as "image".
    val type = entry.arguments?.getString("type") ?: "image"
    // Callers such as post detail pass "" when there is no title.
    val title = entry.arguments?.getString("title") ?: ""
    MediaPreviewScreen(mediaKey = key, mediaType = type, title = title, onBack = back)
}

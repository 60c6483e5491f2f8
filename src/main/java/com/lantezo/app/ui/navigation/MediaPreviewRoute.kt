/*
 * Reads the media key, type and title from the entry's arguments and shows the preview screen,
 * whose back action is the caller's.
 */
package com.lantezo.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.lantezo.app.ui.feature.media.MediaPreviewScreen

@Composable
fun AnimatedContentScope.MediaPreviewRoute(entry: NavBackStackEntry, back: () -> Unit) {
    val key = entry.arguments?.getString(Screen.ARG_MEDIA_KEY) ?: ""
    // Without a type argument the media is treated as an image.
    val type = entry.arguments?.getString(Screen.ARG_MEDIA_TYPE) ?: Screen.MEDIA_TYPE_IMAGE
    val title = entry.arguments?.getString(Screen.ARG_TITLE) ?: ""
    MediaPreviewScreen(mediaKey = key, mediaType = type, title = title, onBack = back)
}

package com.lantezo.app.ui.feature.chat

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.PermissionState
import com.google.accompanist.permissions.isGranted

/**
 * Press-and-hold handling for the talk bar. With the microphone permission granted, recording
 * runs from the press until the pointer is released or the press is cancelled. Without it, the
 * press only asks for the permission.
 */
@OptIn(ExperimentalPermissionsApi::class)
internal suspend fun PointerInputScope.holdToTalkGestures(
    micPermission: PermissionState,
    beginRecording: () -> Unit,
    endRecording: () -> Unit,
) {
    detectTapGestures(
        onPress = {
            if (micPermission.status.isGranted) {
                beginRecording()
                // Returns on either release or cancellation, so endRecording runs after every
                // started recording.
                tryAwaitRelease()
                endRecording()
            } else {
                // This press starts no recording; after the permission is granted, a new press is
                // needed.
                micPermission.launchPermissionRequest()
            }
        },
    )
}

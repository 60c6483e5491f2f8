/*
 * Fixed colors MessageStatusIcon falls back to, chosen by status, whenever its caller passes no
 * tint.
 */
package com.lantezo.app.ui.components

import com.lantezo.app.ui.theme.AccentBlue
import com.lantezo.app.ui.theme.statusError
import com.lantezo.app.ui.theme.TextSecondaryLight

/**
 * Shared tint palette for [MessageStatusIcon].
 */
object MessageStatusTint {
    val NORMAL = TextSecondaryLight
    val READ = AccentBlue
    val FAILED = statusError
}

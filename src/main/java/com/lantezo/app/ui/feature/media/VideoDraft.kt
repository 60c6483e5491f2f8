/*
 * Bundles a video file with its mime type, duration, dimensions and cover file.
 */
package com.lantezo.app.ui.feature.media

import java.io.File

data class VideoDraft(
    val file: File,
    val mime: String,
    val durationMs: Long,
    val width: Int,
    val height: Int,
    val coverFile: File
) {
    /**
     * Derived from file on each read.
     */
    val localPath: String
        get() = file.absolutePath
}

package com.lantezo.app.ui.feature.chat

import android.content.Context
import java.io.File

object FileCache {
    private const val DIR_NAME = "files"

    /**
     * Different keys can share one file when they differ only in replaced characters, e.g. "a b"
     * and "a?b".
     */
    fun file(context: Context, key: String): File =
        File(File(context.applicationContext.cacheDir, DIR_NAME), normalize(key))

    // Keeps only characters that are safe in a file name; a blank result falls back to a fixed name.
    private fun normalize(key: String): String {
        // Example: " my file?.txt " becomes "my_file_.txt".
        val sanitized = Regex("[^A-Za-z0-9._-]").replace(key.trim(), "_")
        return sanitized.takeIf { it.isNotBlank() } ?: "downloaded_file"
    }
}

/*
 * Maps voice keys to files in a "voice" folder under the app cache, and checks whether a given
 * path already holds usable audio.
 */
package com.lantezo.app.ui.feature.chat

import android.content.Context
import java.io.File

object VoiceCache {

    private const val DIR_NAME = "voice"
    private const val FILE_SCHEME = "file://"

    fun file(context: Context, key: String): File {
        val dir = File(context.applicationContext.cacheDir, DIR_NAME)
        // The folder is not created here, so callers must create it before writing.
        return File(dir, normalize(key))
    }

    fun existing(uri: String): File? {
        if (uri.isBlank()) return null
        val file = File(uri.removePrefix(FILE_SCHEME))
        return file.takeIf { it.exists() && it.isFile && it.length() > 0L }
    }

    /**
     * For example, " a b/c " becomes "a_b_c".
     */
    private fun normalize(key: String): String =
        key.trim()
            .replace(Regex("[^A-Za-z0-9._-]"), "_")
            .ifBlank { "voice_audio" }
}

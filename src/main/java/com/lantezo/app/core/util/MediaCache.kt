/*
 * Maps cache keys and timestamps to files under cacheDir/media, and checks whether a file URI
 * already points at usable data. dirOf creates the folder, but file() only builds a path, so
 * callers that write to it need dirOf or mkdirs first.
 */
package com.lantezo.app.core.util

import android.content.Context
import java.io.File

/**
 * 媒体缓存路径管理：图片 / 视频 / 封面缓存放在 cacheDir 下，按键稳定命名。
 */
object MediaCache {
    private const val DIR_NAME = "media"
    private const val FALLBACK_NAME = "media_file"
    private const val FILE_SCHEME = "file://"

    fun existing(uri: String): File? {
        if (uri.isBlank()) return null
        val path = uri.removePrefix(FILE_SCHEME)
        // Only a regular file with at least one byte counts; a missing path, a directory or an
        // empty file gives null.
        return File(path).takeIf { it.exists() && it.isFile && it.length() > 0L }
    }

    fun file(context: Context, key: String): File =
        runCatching {
            val dir = File(context.applicationContext.cacheDir, DIR_NAME)
            File(dir, normalize(key))
        }.getOrElse {
            File(context.applicationContext.cacheDir, FALLBACK_NAME)
        }

    fun coverFile(context: Context, tag: Long = System.currentTimeMillis()): File =
        File(dirOf(context), "cover_$tag.jpg")

    fun dirOf(context: Context): File =
        File(context.applicationContext.cacheDir, DIR_NAME).apply {
            if (!exists()) mkdirs()
        }

    fun transcodeFile(context: Context, tag: Long = System.currentTimeMillis()): File =
        File(dirOf(context), "video_$tag.mp4")

    /** 仅保留安全文件名字符，避免路径注入。 */
    private fun normalize(key: String): String {
        val k = key.trim()
        // For example " a/b c " trims to "a/b c" and becomes "a_b_c".
        val safe = k.replace(Regex("[^A-Za-z0-9._-]"), "_")
        return safe.ifBlank { FALLBACK_NAME }
    }
}

/*
 * Turns a picked content uri into a local cached copy with a display name and a MIME type. resolve
 * queries the content resolver for MIME and display name, treating failures and blanks as absent.
 * A missing name is built from the uri or media type, and a missing MIME is guessed from that
 * name. The extension then steers FileUtil.copyToCache. The copy is renamed to the display name
 * and kept as is if the rename fails. A null uri or a failed copy gives null.
 */
package com.lantezo.app.ui.feature.chat

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.lantezo.app.core.util.FileUtil
import com.lantezo.app.core.util.Logger
import java.io.File
import java.util.Locale

object MediaResolver {
    private const val FALLBACK_EXT = "bin"
    private const val MAX_EXT_LEN = 8
    private const val TAG = "MediaResolver"
    /**
     * Matches 1 to 8 lowercase letters or digits, the same cap as MAX_EXT_LEN. It is checked only
     * on MIME-derived extensions.
     */
    private val EXT_REGEX = Regex("^[a-z0-9]{1,8}$")

    internal fun resolve(context: Context, uri: Uri?, type: String): ResolvedMedia? {
        if (uri == null) {
            Logger.w(TAG, "resolve 收到空 uri, type=$type")
            return null
        }
        val resolverMime = queryMime(context, uri)
        // The fallback name sees only the resolver's MIME, because the name-based guess on the
        // next line needs this name first.
        val displayName = queryDisplayName(context, uri) ?: defaultName(uri, resolverMime, type)
        val mime = resolverMime ?: FileUtil.mimeOf(displayName)
        val extension = extensionOf(displayName, mime)
        // The copy takes the display name (in a folder of its own), which the upload sends as the file's name.
        val cacheFile = FileUtil.copyToCache(context, uri, extension)?.let { copy ->
            File(FileUtil.cacheSubDir(context, copy.nameWithoutExtension), displayName).takeIf { copy.renameTo(it) } ?: copy
        }
        // Reached only when copyToCache itself returns null; a failed rename still yields the
        // unrenamed copy.
        if (cacheFile == null) {
            Logger.w(TAG, "拷贝到缓存失败 uri=$uri")
            return null
        }
        Logger.d(TAG, "resolve ok name=$displayName mime=$mime size=${cacheFile.length()}")
        return ResolvedMedia(cacheFile, displayName, mime)
    }

    private fun queryMime(context: Context, uri: Uri): String? {
        // getType may throw for some providers; runCatching turns that into a logged null.
        val result = runCatching { context.contentResolver.getType(uri) }
        result.exceptionOrNull()?.let {
            Logger.w(TAG, "查询 MIME 失败 uri=$uri", it)
        }
        return result.getOrNull()?.takeIf { it.isNotBlank() }
    }

    private fun queryDisplayName(context: Context, uri: Uri): String? {
        val result = runCatching {
            context.contentResolver
                .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    // The index is -1 when the provider lacks the column, and moveToFirst fails on
                    // an empty cursor; only the first row is read.
                    if (index >= 0 && cursor.moveToFirst()) {
                        cursor.getString(index)?.takeIf { it.isNotBlank() }
                    } else {
                        null
                    }
                }
        }
        result.exceptionOrNull()?.let {
            Logger.w(TAG, "查询 DISPLAY_NAME 失败 uri=$uri", it)
        }
        return result.getOrNull()
    }

    // Prefers the last path segment of the uri; otherwise builds a name from the media type and MIME.
    private fun defaultName(uri: Uri, mime: String?, type: String): String {
        val ext = mimeExtension(mime) ?: FALLBACK_EXT
        val prefix = when (type) {
            "image" -> "picked_image"
            "voice" -> "picked_voice"
            else -> "picked_file"
        }
        // Android decodes the segment, so "primary%3ADownload%2Fa.pdf" becomes
        // "primary:Download/a.pdf" and the split leaves "a.pdf".
        val lastSegment = uri.lastPathSegment
            ?.substringAfterLast('/')
            ?.takeIf { it.isNotBlank() }
        return lastSegment ?: "$prefix.$ext"
    }

    // Uses the display name's extension when it is short enough, then the MIME subtype, then the fallback.
    private fun extensionOf(displayName: String, mime: String): String {
        // "Report.PDF" gives "pdf", while a name without a dot gives an empty string and falls
        // through to the MIME.
        val fromName = displayName.substringAfterLast('.', "")
            .lowercase(Locale.US)
            .takeIf { it.isNotBlank() && it.length <= MAX_EXT_LEN }
        return fromName ?: mimeExtension(mime) ?: FALLBACK_EXT
    }

    // Derives an extension from the MIME subtype, dropping parameters and suffixes (image/svg+xml -> svg).
    private fun mimeExtension(mime: String?): String? {
        if (mime.isNullOrBlank()) return null
        val subtype = mime.substringAfter('/', "").lowercase(Locale.US)
        if (subtype.isBlank()) return null
        // "text/plain; charset=utf-8" gives "plain", but "application/vnd.ms-excel" fails the
        // regex, so extensionOf falls back to "bin".
        return subtype.substringBefore(';').substringBefore('+')
            .takeIf { it.isNotBlank() && EXT_REGEX.matches(it) }
    }
}

/*
 * Storage helpers for the app. They create named folders under filesDir and cacheDir on demand,
 * build timestamped file names, infer mime types from extensions and format byte counts. They also
 * wrap files as FileProvider Uris, copy content Uris into the cache, and measure or empty the
 * cache trees. The only shared state is the date formatter, which newFile locks before use. sizeOf
 * recurses on itself, while deleteChildren and deleteQuietly call each other to walk directory
 * trees.
 */
package com.lantezo.app.core.util

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.lantezo.app.core.common.Constants
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 文件与存储通用工具：目录、mime 推断、
 * FileProvider Uri、缓存复制，以及缓存大小/清理。
 */
object FileUtil {

    private const val TAG = "FileUtil"

    private const val KB = 1024L
    private const val MB = KB * 1024
    private const val GB = MB * 1024

    private val TIMESTAMP: SimpleDateFormat =
        SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)

    private const val DEFAULT_MIME = "application/octet-stream"

    // ---------- 目录 ----------

    private fun ensure(dir: File): File {
        // Creation is attempted whenever the folder is absent, and any missing parent folders are
        // made along the way.
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    fun dir(context: Context, name: String): File = ensure(File(context.filesDir, name))

    fun imageDir(context: Context): File = dir(context, Constants.File.DIR_IMAGES)

    fun thumbDir(context: Context): File = dir(context, Constants.File.DIR_THUMBS)

    fun audioDir(context: Context): File = dir(context, Constants.File.DIR_AUDIO)

    fun fileDir(context: Context): File = dir(context, Constants.File.DIR_FILES)

    fun avatarDir(context: Context): File = dir(context, Constants.File.DIR_AVATAR)

    /** cacheDir 下的子目录（自动创建）。 */
    fun cacheSubDir(context: Context, name: String): File =
        ensure(File(context.cacheDir, name))

    /** 图片缓存目录：cacheDir/images。 */
    fun imageCacheDir(context: Context): File = cacheSubDir(context, Constants.File.DIR_IMAGES)

    // ---------- 新建文件 ----------

    fun newFile(dir: File, prefix: String, extension: String): File {
        ensure(dir)
        // SimpleDateFormat is not thread-safe, and files are made from several threads at once.
        val ts = synchronized(TIMESTAMP) { TIMESTAMP.format(Date()) }
        // The random four-digit tail makes two files made in the same second, with the same
        // prefix, unlikely to share a name, as in img_<ts>_4821.jpg.
        val rnd = (1000..9999).random()
        val name = "${prefix}_${ts}_$rnd.$extension"
        return File(dir, name)
    }

    fun newImageFile(context: Context): File = newFile(imageDir(context), "img", "jpg")

    fun newThumbFile(context: Context): File = newFile(thumbDir(context), "thumb", "jpg")

    fun newAudioFile(context: Context): File = newFile(audioDir(context), "aud", "m4a")

    /** 在 cacheDir 下新建临时文件。 */
    fun newCacheFile(context: Context, extension: String): File =
        newFile(context.cacheDir, "tmp", extension)

    // ---------- mime / 类别 ----------

    /** 按文件名/路径扩展名推断 mime（小写扩展名），未知回退 octet-stream。 */
    fun mimeOf(nameOrPath: String): String {
        // Only the text after the last dot counts: "Photo.JPG" gives "jpg", and a name with no dot
        // gives "", which falls back to octet-stream.
        val ext = nameOrPath.substringAfterLast('.', "").lowercase(Locale.US)
        if (ext.isBlank()) return DEFAULT_MIME
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: DEFAULT_MIME
    }

    fun isImage(nameOrPath: String): Boolean = mimeOf(nameOrPath).startsWith("image/")

    fun isAudio(nameOrPath: String): Boolean = mimeOf(nameOrPath).startsWith("audio/")

    fun isVideo(nameOrPath: String): Boolean = mimeOf(nameOrPath).startsWith("video/")

    // ---------- 格式化 ----------

    /** 字节数人类可读格式：B/KB/MB/GB。 */
    fun formatSize(bytes: Long): String {
        // Negative counts are shown as "0 B".
        val b = bytes.coerceAtLeast(0L)
        // Units are checked largest first. For example, 1536 bytes is at least KB but below MB, so
        // 1536 / 1024 = 1.5 gives "1.5 KB".
        return when {
            b >= GB -> String.format(Locale.CHINA, "%.1f GB", b.toFloat() / GB)
            b >= MB -> String.format(Locale.CHINA, "%.1f MB", b.toFloat() / MB)
            b >= KB -> String.format(Locale.CHINA, "%.1f KB", b.toFloat() / KB)
            else -> "$b B"
        }
    }

    // ---------- FileProvider ----------

    /** 本地文件 → FileProvider content:// Uri，供系统 Intent 外部应用读取。 */
    fun uriForFile(context: Context, file: File): Uri {
        val authority = "${context.packageName}${Constants.File.FILE_PROVIDER_SUFFIX}"
        return FileProvider.getUriForFile(context, authority, file)
    }

    // ---------- 拷贝到缓存（把 Uri 内容落地） ----------

    /**
     * 把 content Uri 的内容复制到 cacheDir，返回落地的本地文件。
     * 失败返回 null。
     */
    fun copyToCache(context: Context, uri: Uri, extension: String): File? {
        return try {
            val out = newCacheFile(context, extension)
            // newCacheFile only names the file, so when the resolver gives no stream, null is
            // returned before anything is written.
            context.contentResolver.openInputStream(uri)?.use { input ->
                out.outputStream().use { output ->
                    input.copyTo(output)
                }
            } ?: return null
            out
        } catch (e: Throwable) {
            Logger.w(TAG, "copyToCache failed uri=$uri", e)
            null
        }
    }

    // ---------- 缓存 ----------

    /** 递归统计目录占用字节。 */
    fun sizeOf(file: File): Long {
        if (!file.exists()) return 0L
        if (file.isFile) return file.length()
        // A null listing, as for an unreadable directory, counts as 0 bytes.
        return file.listFiles()?.sumOf { sizeOf(it) } ?: 0L
    }

    /** cacheDir + externalCacheDir 总占用。 */
    fun cacheSize(context: Context): Long {
        var total = sizeOf(context.cacheDir)
        context.externalCacheDir?.let { total += sizeOf(it) }
        return total
    }

    /**
     * 清空缓存目录（cacheDir 子项 + externalCacheDir 子项），不影响 files/。
     * @return 是否全部成功。
     */
    fun clearCache(context: Context): Boolean {
        var ok = deleteChildren(context.cacheDir)
        // deleteChildren is called before the && check, so the external cache is still cleared
        // when the internal one already failed.
        context.externalCacheDir?.let { ok = deleteChildren(it) && ok }
        Logger.i(TAG, "clearCache done ok=$ok")
        return ok
    }

    fun deleteChildren(dir: File?): Boolean {
        // A null or missing directory counts as already empty.
        if (dir == null || !dir.exists()) return true
        var ok = true
        // Same ordering as in clearCache: every child is attempted, and one failure only flips the
        // final result.
        dir.listFiles()?.forEach { child -> ok = deleteQuietly(child) && ok }
        return ok
    }

    /** 递归删除文件/目录，返回是否成功；不存在视为成功。 */
    fun deleteQuietly(file: File?): Boolean {
        if (file == null || !file.exists()) return true
        return try {
            // Children are removed first because File.delete only removes empty directories. Any
            // child left behind makes the delete below return false.
            if (file.isDirectory) deleteChildren(file)
            file.delete()
        } catch (e: Throwable) {
            Logger.w(TAG, "delete failed path=${file.absolutePath}", e)
            false
        }
    }
}

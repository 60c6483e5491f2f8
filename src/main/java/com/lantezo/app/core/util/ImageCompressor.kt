/*
 * Compresses a local image into a JPEG file whose long edge is capped, and optionally writes a
 * smaller thumbnail JPEG beside it. decodeBitmap first reads only the bounds, then decodes with a
 * power-of-two sample size from calculateInSampleSize. scaleToEdge then resizes exactly to the
 * limit, and writeJpeg writes each bitmap to a file from FileUtil. compress runs all of this on
 * Dispatchers.Default inside runCatching, so a thrown error is logged and turned into null.
 * decodeSize reads the dimensions alone, without decoding pixels.
 */
package com.lantezo.app.core.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.lantezo.app.core.common.Constants
import java.io.File
import java.io.FileOutputStream
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 本地图片压缩：
 *  - 长边等比缩放到 [maxEdge]（默认 1600），JPEG 质量 [quality]（默认 80）。
 *  - 同时生成缩略图：长边 [THUMB_EDGE]，质量与大图相同。
 *  - 解码采用 inJustDecodeBounds + inSampleSize 先降采样，避免 OOM。
 */
object ImageCompressor {

    private const val TAG = "Compress"

    private const val THUMB_EDGE = 320

    /** 压缩结果，均为本地文件。 */
    data class CompressResult(
        /** 大图（长边 ≤ [maxEdge]，质量 [quality]）。 */
        val file: File,
        /** 大图实际宽高。 */
        val width: Int,
        val height: Int,
        /** 大图字节数。 */
        val sizeBytes: Long,
        /** 缩略图文件（长边 ≤ THUMB_EDGE）。 */
        val thumbFile: File?,
        val thumbWidth: Int,
        val thumbHeight: Int,
    )

    /**
     * 压缩 [uri] 指向的图片。在 [Dispatchers.Default] 上执行 Bitmap 运算。
     *
     * @param context 用于打开 [uri] 的 ContentResolver。
     * @param uri 本地图片 Uri（content:// 或 file://）。
     * @param maxEdge 大图长边上限（默认 1600）。
     * @param quality 大图与缩略图的 JPEG 质量（默认 80）。
     * @param makeThumb 是否同时生成缩略图（默认 true）。
     * @return 压缩结果；解码/写文件失败返回 null。
     */
    suspend fun compress(
        context: Context,
        uri: Uri,
        maxEdge: Int = Constants.File.MAX_IMAGE_EDGE,
        quality: Int = Constants.File.JPEG_QUALITY,
        makeThumb: Boolean = true,
    ): CompressResult? = withContext(Dispatchers.Default) {
        runCatching {
            // An undecodable or unopenable image makes compress return null without logging a
            // warning.
            val source = decodeBitmap(context, uri, maxEdge) ?: return@runCatching null
            val scaled = scaleToEdge(source, maxEdge)
            val out = FileUtil.newImageFile(context)
            writeJpeg(scaled, out, quality)

            var thumbFile: File? = null
            var tw = 0
            var th = 0
            if (makeThumb) {
                // The thumbnail is scaled from the already-reduced bitmap rather than the full
                // source, so less pixel data is processed.
                val thumb = scaleToEdge(scaled, THUMB_EDGE)
                val tf = FileUtil.newThumbFile(context)
                writeJpeg(thumb, tf, quality)
                thumbFile = tf
                tw = thumb.width
                th = thumb.height
                // scaleToEdge returns its input when it is already within 320, so the thumbnail
                // may be the same object as scaled; that object is recycled further down.
                if (thumb !== scaled && thumb !== source) thumb.recycle()
            }

            // sizeBytes is read here because writeJpeg has already closed the stream.
            val result = CompressResult(
                file = out,
                width = scaled.width,
                height = scaled.height,
                sizeBytes = out.length(),
                thumbFile = thumbFile,
                thumbWidth = tw,
                thumbHeight = th,
            )
            Logger.d(TAG, "compressed ${result.width}x${result.height} size=${result.sizeBytes}B")

            // scaled and source are the same object when no resize happened, and this check keeps
            // that bitmap from being recycled twice.
            if (scaled !== source) source.recycle()
            scaled.recycle()
            result
        }.onFailure { e ->
            Logger.w(TAG, "compress failed uri=$uri", e)
        }.getOrNull()
    }

    /** 解析图片原始宽高（不解码像素）。 */
    fun decodeSize(context: Context, uri: Uri): Size? = runCatching {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { stream ->
            BitmapFactory.decodeStream(stream, null, opts)
        }
        // The width and height stay at zero or below when the stream can't be parsed or
        // openInputStream returns null, so the result is null.
        if (opts.outWidth > 0 && opts.outHeight > 0) Size(opts.outWidth, opts.outHeight) else null
    }.onFailure { e ->
        Logger.w(TAG, "decodeSize failed uri=$uri", e)
    }.getOrNull()

    // ---- internal ----

    /** 用二次采样降低内存压力解码出尽量接近 [maxEdge] 的 Bitmap。 */
    private fun decodeBitmap(context: Context, uri: Uri, maxEdge: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // 仅读边界时 decodeStream 总是返回 null，结果只看 bounds
        val boundsStream = context.contentResolver.openInputStream(uri) ?: return null
        boundsStream.use { stream ->
            BitmapFactory.decodeStream(stream, null, bounds)
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        val opts = BitmapFactory.Options().apply {
            // For example, 4000x3000 with maxEdge 1600 gives sample 2. That decodes to 2000x1500,
            // which scaleToEdge then reduces to 1600x1200.
            inSampleSize = calculateInSampleSize(bounds.outWidth, bounds.outHeight, maxEdge)
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        // A fresh stream is opened because the bounds pass already consumed the first one.
        return context.contentResolver.openInputStream(uri)?.use { stream ->
            BitmapFactory.decodeStream(stream, null, opts)
        }
    }

    /** 计算满足 2 次幂 inSampleSize 的降采样倍率（解码后仍略大于 maxEdge 也可接受）。 */
    private fun calculateInSampleSize(width: Int, height: Int, maxEdge: Int): Int {
        var sample = 1
        var w = width / 2
        var h = height / 2
        // The loop doubles the sample only while the next halving still reaches maxEdge. This
        // keeps the decoded long edge at or above the limit, and the exact reduction is left to
        // scaleToEdge.
        while (maxOf(w, h) >= maxEdge) {
            sample *= 2
            w /= 2
            h /= 2
        }
        return sample.coerceAtLeast(1)
    }

    /** 保持宽高比将长边缩放到 ≤ [maxEdge]；已小于则原样返回。 */
    private fun scaleToEdge(source: Bitmap, maxEdge: Int): Bitmap {
        val w = source.width
        val h = source.height
        val longEdge = maxOf(w, h)
        if (longEdge <= maxEdge) return source
        val ratio = maxEdge.toFloat() / longEdge.toFloat()
        // The coerceAtLeast(1) keeps a very thin image from rounding a side down to zero, which
        // createScaledBitmap would reject.
        val nw = (w * ratio).roundToInt().coerceAtLeast(1)
        val nh = (h * ratio).roundToInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(source, nw, nh, true)
    }

    private fun writeJpeg(bitmap: Bitmap, dest: File, quality: Int) {
        // Quality is clamped to 0..100. The use block closes the file even on failure, and any
        // exception reaches compress's runCatching.
        FileOutputStream(dest).use { fos ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(0, 100), fos)
            fos.flush()
        }
    }

    /** 宽高对。 */
    data class Size(val width: Int, val height: Int)
}

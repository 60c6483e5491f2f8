package com.lantezo.app.ui.feature.media

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.lantezo.app.core.common.Constants
import com.lantezo.app.core.util.FileUtil
import com.lantezo.app.ui.feature.chat.MediaResolver
import java.io.FileOutputStream
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Outcome of [VideoMeta.prepare]: a ready draft, or why the picked video was rejected. */
sealed interface VideoResult {
    data class Ready(val draft: VideoDraft) : VideoResult
    object TooLong : VideoResult
    object TooLarge : VideoResult
    object Failed : VideoResult
}

/** Turns a picked video into a [VideoDraft]: local copy, size and length limits, metadata and a JPEG cover. */
object VideoMeta {

    /**
     * Copies [uri] into the cache and checks it against [Constants.File.MAX_VIDEO_BYTES] and
     * [Constants.File.MAX_VIDEO_MS]. The cover is the first frame, long edge scaled to
     * [Constants.File.VIDEO_COVER_EDGE]. Width and height are swapped for 90/270 degree rotations.
     */
    suspend fun prepare(context: Context, uri: Uri): VideoResult = withContext(Dispatchers.IO) {
        val video = MediaResolver.resolve(context, uri, "video") ?: return@withContext VideoResult.Failed
        if (video.file.length() > Constants.File.MAX_VIDEO_BYTES) return@withContext VideoResult.TooLarge
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(video.localPath)
            fun meta(key: Int) = retriever.extractMetadata(key)?.toLongOrNull() ?: 0L
            val durationMs = meta(MediaMetadataRetriever.METADATA_KEY_DURATION)
            if (durationMs > Constants.File.MAX_VIDEO_MS) return@withContext VideoResult.TooLong
            val rotated = meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION) % 180 == 90L
            val w = meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toInt()
            val h = meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toInt()
            val frame = retriever.getFrameAtTime(0) ?: return@withContext VideoResult.Failed
            val ratio = minOf(1f, Constants.File.VIDEO_COVER_EDGE.toFloat() / maxOf(frame.width, frame.height))
            val cover = Bitmap.createScaledBitmap(
                frame,
                (frame.width * ratio).roundToInt().coerceAtLeast(1),
                (frame.height * ratio).roundToInt().coerceAtLeast(1),
                true,
            )
            val coverFile = FileUtil.newCacheFile(context, "jpg")
            FileOutputStream(coverFile).use {
                cover.compress(Bitmap.CompressFormat.JPEG, Constants.File.VIDEO_COVER_QUALITY, it)
            }
            VideoResult.Ready(
                VideoDraft(
                    file = video.file,
                    mime = video.mime,
                    durationMs = durationMs,
                    width = if (rotated) h else w,
                    height = if (rotated) w else h,
                    coverFile = coverFile,
                ),
            )
        } catch (e: Exception) {
            VideoResult.Failed
        } finally {
            runCatching { retriever.release() }
        }
    }
}

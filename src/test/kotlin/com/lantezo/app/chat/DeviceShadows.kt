package com.lantezo.app.chat

import android.content.ContentProvider
import android.content.ContentValues
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.net.Uri
import com.lantezo.app.core.di.AppContainer
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaRecorder

/**
 * The device's video reader: Robolectric's reads no real video, so every picked video reads as
 * [durationMs] long, 320×240, with a first frame.
 */
@Implements(MediaMetadataRetriever::class)
class PickedVideoRetriever : ShadowMediaMetadataRetriever() {
    @Implementation
    override fun setDataSource(path: String) {
        addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs.toString())
        addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320")
        addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240")
        addFrame(path, 0, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888))
        super.setDataSource(path)
    }

    companion object {
        /** The length every picked video reads as. */
        var durationMs = 5_000L
    }
}

/**
 * The device's microphone: Robolectric's recorder writes nothing, so prepare creates the output
 * file, as a device does, and a started recording writes [AUDIO]; while [busy], start fails.
 */
@Implements(MediaRecorder::class)
class MicRecorder : ShadowMediaRecorder() {
    @Implementation
    override fun prepare() {
        super.prepare()
        File(outputPath).createNewFile()
        last = this
    }

    @Implementation
    override fun start() {
        check(!busy) { "microphone busy" }
        super.start()
        File(outputPath).writeBytes(AUDIO)
    }

    companion object {
        /** What every recording holds. */
        val AUDIO = ByteArray(2048) { it.toByte() }
        /** Whether another app holds the microphone. */
        var busy = false
        /** The recorder prepared last. */
        var last: MicRecorder? = null
    }
}

/** The device's media store (authority `media`): inserted items are files under the test's cache. */
class GalleryProvider : ContentProvider() {
    /** Saved items: their Uri and MIME type. */
    val saved = mutableListOf<Pair<Uri, String?>>()

    /** The bytes saved under [uri]. */
    fun bytes(uri: Uri): ByteArray = file(uri).readBytes()

    private fun file(uri: Uri) = File(AppContainer.context.cacheDir, "gallery/" + uri.lastPathSegment).apply { parentFile!!.mkdirs() }

    // The item's stream goes straight to its file: Robolectric's file descriptors can't be closed on this JVM.
    override fun insert(uri: Uri, values: ContentValues?): Uri = Uri.withAppendedPath(uri, "${saved.size + 1}").also {
        saved += it to values?.getAsString("mime_type")
        shadowOf(context!!.contentResolver).registerOutputStreamSupplier(it) { file(it).outputStream() }
    }

    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}

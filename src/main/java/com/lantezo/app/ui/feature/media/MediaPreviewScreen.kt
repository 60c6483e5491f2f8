/*
 * A full-screen preview for one media item named by a key: images load from a server URL through
 * Coil, videos are first downloaded to a local cache file and then played in a VideoView, and any
 * other type shows a title with the raw type string. MediaPreviewScreen owns all the state (image
 * loading and failure, the cached video path, whether a save is running) and hands callbacks down
 * to ImageContent and ToolbarActions, which write that state back. The toolbar's save button
 * streams the displayed URL into MediaStore through saveToGallery, separately from the video
 * cache. The video download runs in a LaunchedEffect keyed on mediaKey, so a new key starts a new
 * lookup or download.
 */
package com.lantezo.app.ui.feature.media

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.lantezo.app.R
import com.lantezo.app.core.common.ApiResult
import com.lantezo.app.core.di.AppContainer
import com.lantezo.app.core.util.FileUtil
import com.lantezo.app.core.util.MediaCache
import com.lantezo.app.ui.components.ShimmerCrossfade
import com.lantezo.app.ui.feature.moments.BackIcon
import com.lantezo.app.ui.glass.GlassBackdrop
import com.lantezo.app.ui.glass.GlassIconButton
import com.lantezo.app.ui.glass.GlassToastHost
import com.lantezo.app.ui.glass.GlassToastState
import com.lantezo.app.ui.glass.GlassTopBar
import com.lantezo.app.ui.theme.Dimens
import com.lantezo.app.ui.theme.textPrimaryColor
import com.lantezo.app.ui.theme.textSecondaryColor
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * mediaType is matched exactly against these two strings; any other value takes the placeholder
 * branch and gets no save button.
 */
private const val MEDIA_TYPE_IMAGE = "image"
private const val MEDIA_TYPE_VIDEO = "video"

/**
 * Full-screen preview for one media key: a glass top bar with back and save actions, the media
 * itself in the area below, and a toast host layered over both.
 */
@Composable
fun MediaPreviewScreen(
    mediaKey: String,
    mediaType: String,
    title: String,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val toastState = remember { GlassToastState() }
    val scope = rememberCoroutineScope()
    var saving by remember { mutableStateOf(false) }
    // Built once per mediaKey; the image request and the gallery save both use it, but the video
    // download builds its own URL through the HTTP client.
    val url = remember(mediaKey) { AppContainer.serverConfig.fileUrl(mediaKey) }
    // Starts false: the crossfade composes ImageContent only while not loading, and ImageContent
    // is what loads the image.
    var loading by remember { mutableStateOf(false) }
    // Set by an image load error or by a failed video download; while true, the failure text is
    // drawn centred over whatever the media branch shows.
    var failed by remember { mutableStateOf(false) }
    // CACHED local file path for the in-app video player (null while downloading).
    var videoPath by remember { mutableStateOf<String?>(null) }
    var videoLoading by remember { mutableStateOf(false) }
    // Keyed only on mediaKey, so a change to mediaType alone with the same key does not run this
    // again.
    LaunchedEffect(mediaKey) {
        // A blank key skips the download entirely, leaving videoLoading false and videoPath null,
        // so the video branch draws nothing.
        if (mediaType == MEDIA_TYPE_VIDEO && mediaKey.isNotBlank()) {
            videoLoading = true
            // Clearing the path first keeps the previous key's video from showing while the new
            // one resolves.
            videoPath = null
            // Cache keyed by MediaCache: the same media is not downloaded again when reopened.
            val path = resolveVideoPath(context, mediaKey)
            videoLoading = false
            // A null result surfaces twice: the persistent failure text from the failed flag and a
            // one-off toast.
            if (path == null) {
                failed = true
                toastState.show(context.getString(R.string.chat_video_download_failed))
            } else {
                videoPath = path
            }
        }
    }
    GlassBackdrop(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Edge-to-edge: the top bar does not start under the system bar; padding for the status bar
            GlassTopBar(
                title = title.ifBlank { stringResource(R.string.media_preview_title) },
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding(),
                navigationIcon = { BackIcon(onBack) },
                actions = {
                    ToolbarActions(scope, context, url, mediaType, saving, toastState) { saving = it }
                },
            )
            // the bottom inset's gap is taken up inside this drawing area, so the media can go full screen
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .navigationBarsPadding(),
                contentAlignment = Alignment.Center,
            ) {
                // Images go through the crossfade so the skeleton and content swap smoothly;
                // videos switch on their own download state instead.
                when (mediaType) {
                    MEDIA_TYPE_IMAGE -> ShimmerCrossfade(
                        loading = loading && !failed,
                        skeleton = {},
                        content = {
                            ImageContent(
                                onBack = onBack,
                                context = context,
                                url = url,
                                title = title,
                                onLoadingChange = { loading = it },
                                onFailedChange = { failed = it },
                            )
                        },
                    )
                    // There is no else branch: once loading ends with no path, nothing is drawn
                    // here and only the failure text below remains.
                    MEDIA_TYPE_VIDEO -> when {
                        videoLoading -> CircularProgressIndicator(
                            modifier = Modifier.size(Dimens.spaceXXL),
                            color = textPrimaryColor(),
                        )
                        // videoPath is a delegated var, so Kotlin cannot smart-cast it after the
                        // null check; orEmpty gives the non-null String the player needs.
                        videoPath != null -> VideoSurface(
                            path = videoPath.orEmpty(),
                            modifier = Modifier
                                .fillMaxSize()
                                .background(Color.Black),
                        )
                    }
                    else -> Column(
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            text = stringResource(R.string.media_preview_title),
                            color = textPrimaryColor(),
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(
                            text = mediaType,
                            modifier = Modifier.padding(top = Dimens.spaceXXS),
                            color = textSecondaryColor(),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // Drawn inside the same centred Box, so the message overlaps the media area rather
                // than replacing it.
                if (failed) {
                    Text(
                        text = stringResource(R.string.media_load_failed),
                        color = textSecondaryColor(),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
        // A separate full-size layer after the Column, so toasts float above both the top bar and
        // the media.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            GlassToastHost(
                state = toastState,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding(),
            )
        }
    }
}

/** Downloads the video into the cache AND returns the local path for the player.
 *  If it was opened before with the same [mediaKey], it comes from the cache with no network. Null on failure. */
private suspend fun resolveVideoPath(context: Context, mediaKey: String): String? =
    withContext(Dispatchers.IO) {
        // The target file is derived from the key, so the same key always points at the same cache
        // path; a hit returns at once without network or client setup.
        val file = MediaCache.file(context, mediaKey)
        // Use it at once if it is in the cache
        MediaCache.existing(file.absolutePath)?.let { return@withContext it.absolutePath }

        // Otherwise download it
        val httpClient = AppContainer.httpClient
        val absoluteUrl = httpClient.fileUrl(mediaKey)
        val result = httpClient.downloadFile(absoluteUrl, file)
        // Success needs all three checks; for example, an ApiResult.Success that left a
        // zero-length file still counts as failure, and the file is deleted so no empty or partial
        // file stays at the cache path.
        if (result is ApiResult.Success && file.exists() && file.length() > 0L) {
            file.absolutePath
        } else {
            FileUtil.deleteQuietly(file)
            null
        }
    }

/**
 * Saves to the gallery (Pictures/Movies) through MediaStore. Downloads the bytes of the URL
 * shown in the preview and writes them to the device's shared media store.
 */
suspend fun saveToGallery(context: Context, url: String, isVideo: Boolean): Boolean =
    withContext(Dispatchers.IO) {
        // Any exception from opening the URL, inserting the row or writing the stream ends in
        // false, never a throw, so the caller only has to handle a Boolean.
        runCatching {
            val connection = URL(url).openConnection().apply {
                connect()
            }
            // The MIME type comes from the server's Content-Type header when present, but the
            // extension comes only from isVideo; for example, an image served as image/png is
            // stored with that MIME type and a .jpg name.
            val mime = connection.contentType ?: if (isVideo) "video/mp4" else "image/jpeg"
            val extension = if (isVideo) "mp4" else "jpg"
            // The timestamp keeps successive saves from reusing one display name.
            val displayName = "lantezo_${System.currentTimeMillis()}.$extension"
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                // RELATIVE_PATH only exists from Android Q, so older versions insert without it
                // and let MediaStore pick the folder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(
                        MediaStore.MediaColumns.RELATIVE_PATH,
                        if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES,
                    )
                }
            }
            val collection = if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            // A null insert means no row was created, so there is nothing to delete before
            // returning false.
            val itemUri = context.contentResolver.insert(collection, values) ?: return@runCatching false
            // Bytes stream straight from the connection into the MediaStore item, with no
            // temporary file; a null output stream or a failed copy deletes the item and gives
            // false.
            val copied = runCatching {
                // use returns the byte count from copyTo, which is never null, so the comparison
                // is true only when an output stream was opened and the copy finished without
                // throwing.
                context.contentResolver.openOutputStream(itemUri)?.use { out ->
                    connection.inputStream.use { input -> input.copyTo(out) }
                } != null
            }.getOrDefault(false)
            // Removes the half-written or empty row so a failed save leaves no broken entry in the
            // gallery.
            if (!copied) context.contentResolver.delete(itemUri, null, null)
            copied
        }.getOrDefault(false)
    }

/**
 * 顶栏右侧「保存到相册」：保存中显示转圈并忽略点击，结束后 toast 提示成功 / 失败。
 */
@Composable
private fun ToolbarActions(
    scope: CoroutineScope,
    context: Context,
    url: String,
    mediaType: String,
    saving: Boolean,
    toastState: GlassToastState,
    onSavingChange: (Boolean) -> Unit,
) {
    // The placeholder branch gets no save action, because it has nothing it could save.
    if (mediaType != MEDIA_TYPE_IMAGE && mediaType != MEDIA_TYPE_VIDEO) return
    val tint = textPrimaryColor()
    // The saving flag lives in the caller; checking it here drops taps while a save runs, so two
    // downloads of the same URL never overlap.
    GlassIconButton(
        onClick = {
            if (!saving) {
                onSavingChange(true)
                // Runs in the screen's remembered scope, so leaving the screen cancels the save;
                // the flag reset and toast then never run, which is fine because the screen is
                // gone.
                scope.launch {
                    val ok = saveToGallery(context, url, isVideo = mediaType == MEDIA_TYPE_VIDEO)
                    onSavingChange(false)
                    toastState.show(context.getString(if (ok) R.string.media_save_success else R.string.media_save_failed))
                }
            }
        },
        contentDescription = stringResource(R.string.media_save),
    ) {
        if (saving) {
            CircularProgressIndicator(modifier = Modifier.size(Dimens.iconSize), color = tint, strokeWidth = 2.dp)
        } else {
            // 手绘「下载到托盘」图标
            Canvas(Modifier.size(Dimens.iconSize)) {
                val w = size.width
                val h = size.height
                // All coordinates are fractions of the icon box; with w = h = 100 px the stroke is
                // 9 px, the shaft runs from y 14 to 62, the arrowhead meets at (50, 64), and the
                // tray spans x 16 to 84 between y 66 and 84.
                val stroke = Stroke(width = w * 0.09f, cap = StrokeCap.Round)
                drawLine(tint, Offset(w * 0.5f, h * 0.14f), Offset(w * 0.5f, h * 0.62f), strokeWidth = stroke.width, cap = StrokeCap.Round)
                val head = Path().apply {
                    moveTo(w * 0.3f, h * 0.44f)
                    lineTo(w * 0.5f, h * 0.64f)
                    lineTo(w * 0.7f, h * 0.44f)
                }
                drawPath(head, tint, style = stroke)
                val tray = Path().apply {
                    moveTo(w * 0.16f, h * 0.66f)
                    lineTo(w * 0.16f, h * 0.84f)
                    lineTo(w * 0.84f, h * 0.84f)
                    lineTo(w * 0.84f, h * 0.66f)
                }
                drawPath(tray, tint, style = stroke)
            }
        }
    }
}

/**
 * 全屏图片：按比例适配显示 [url]，点按返回。加载结束时报告 [onLoadingChange]，失败时报告 [onFailedChange]。
 */
@Composable
private fun ImageContent(
    onBack: () -> Unit,
    context: Context,
    url: String,
    title: String,
    onLoadingChange: (Boolean) -> Unit,
    onFailedChange: (Boolean) -> Unit,
) {
    // Remembered per URL so recomposition does not build a new request and reload the image.
    val request = remember(url) { ImageRequest.Builder(context).data(url).crossfade(true).build() }
    // ContentScale.Fit letterboxes the whole image; the click has no indication, so tapping
    // anywhere on it goes back without a ripple.
    AsyncImage(
        model = request,
        contentDescription = title,
        modifier = Modifier
            .fillMaxSize()
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onBack),
        contentScale = ContentScale.Fit,
        onSuccess = {
            onLoadingChange(false)
            onFailedChange(false)
        },
        onError = {
            onLoadingChange(false)
            onFailedChange(true)
        },
    )
}

/**
 * 应用内视频播放：播放本地缓存文件 [path]（绝对路径），带系统播放控制条，准备好后自动播放；离开时停止。
 */
@Composable
private fun VideoSurface(
    path: String,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // One VideoView per path, so recomposition keeps playback position; the controller is anchored
    // to the view itself, and playback starts as soon as the file is prepared.
    val videoView = remember(path) {
        VideoView(context).apply {
            setMediaController(MediaController(context).also { it.setAnchorView(this) })
            setOnPreparedListener { start() }
            setVideoPath(path)
        }
    }
    // Keyed on the view instance, so a new path or leaving the screen stops the old player before
    // it is dropped.
    DisposableEffect(videoView) {
        onDispose { videoView.stopPlayback() }
    }
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // The factory returns the remembered instance instead of creating a view, so the player
        // set up above is the one that is shown.
        AndroidView(factory = { videoView })
    }
}

/*
 * Shows a paged timeline of posts with like, delete, open and compose actions, and publishes new
 * posts by uploading attached media before creating the post. The screen keeps composer flags in
 * remembered state. submitCompose sets those flags, runs its work as an upload task through the
 * app's upload hub, turns drafts into media keys with uploadMomentMedia and then asks the view
 * model to create the post. The list shows an error or empty item only when there are no posts and
 * no refresh is running, asks for the next page when the last post is composed, and shows a footer
 * while refreshing. Media drafts upload one at a time and stop at the first failure or timeout,
 * while thumbnail and cover uploads may fail without stopping the post.
 */
package com.lantezo.app.ui.feature.moments

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lantezo.app.R
import com.lantezo.app.core.common.ApiResult
import com.lantezo.app.core.di.AppContainer
import com.lantezo.app.core.upload.UploadKind
import com.lantezo.app.core.util.ImageCompressor
import com.lantezo.app.domain.model.Post
import com.lantezo.app.domain.model.PostMedia
import com.lantezo.app.ui.components.EmptyState
import com.lantezo.app.ui.feature.chat.MediaResolver
import com.lantezo.app.ui.glass.GlassCard
import com.lantezo.app.ui.glass.GlassLevel
import com.lantezo.app.ui.glass.GlassToastHost
import com.lantezo.app.ui.glass.GlassToastState
import com.lantezo.app.ui.glass.GlassTopBar
import com.lantezo.app.ui.glass.GlassTopBarSpacer
import com.lantezo.app.ui.theme.Dimens
import com.lantezo.app.ui.theme.textPrimaryColor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Limit for cover and thumbnail uploads; running past it only leaves the cover or thumbnail key
 * null and never fails the post.
 */
private const val COVER_UPLOAD_TIMEOUT_MS = 30_000L

/**
 * Limit for each image upload; running past it fails the whole upload with the item's position in
 * the message.
 */
private const val IMAGE_UPLOAD_TIMEOUT_MS = 90_000L

/**
 * Limit for each video upload, five minutes; running past it fails the whole upload.
 */
private const val VIDEO_UPLOAD_TIMEOUT_MS = 300_000L

@Composable
fun MomentsTimelineScreen(
    onOpenPost: (String) -> Unit,
    onOpenProfile: (String, Boolean) -> Unit,
    onOpenMedia: (String, String?) -> Unit,
    modifier: Modifier = Modifier
) {
    // The factory builds the view model with no arguments, and the fixed key returns the same
    // instance to this screen within one owner, so loaded posts outlive recomposition.
    val vm: MomentsViewModel = viewModel(
        key = "moments_timeline",
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                MomentsViewModel() as T
        }
    )
    // Lifecycle-aware collection stops reading state while the screen is below STARTED.
    val state by vm.state.collectAsStateWithLifecycle()
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    // Composer state lives here, not in the sheet, so that submitCompose can close the sheet or
    // show an error after an async publish.
    var showComposer by remember { mutableStateOf(false) }
    var publishFailed by remember { mutableStateOf(false) }
    // True from submit until the finally runs; it rejects a second submit and blocks dismissal of
    // the sheet.
    var publishing by remember { mutableStateOf(false) }
    var publishProgressText by remember { mutableStateOf<String?>(null) }
    var publishErrorMessage by remember { mutableStateOf<String?>(null) }

    val toastState = remember { GlassToastState() }

    // Read on each composition and compared with each post's author id to decide whether delete is
    // offered.
    val selfUserId = AppContainer.sessionPrefs.userId
    val context = LocalContext.current

    // derivedStateOf makes readers recompose only when the boolean flips, not on every scroll
    // offset change; rows get it as a lambda so the read is deferred.
    val isScrolling by remember { derivedStateOf { listState.isScrollInProgress } }

    // Loads only when the view model holds no posts, so coming back to the screen with the same
    // view model keeps the list instead of refetching.
    LaunchedEffect(Unit) {
        if (vm.state.value.posts.isEmpty()) vm.refresh()
    }

    // Local function that closes over the state variables above; the sheet calls it through a
    // function reference.
    fun submitCompose(content: String, visibility: String, mediaItems: List<MomentMediaDraft>) {
        if (publishing) return
        publishFailed = false
        publishErrorMessage = null
        publishing = true
        // The first progress text depends on the drafts: none gives the publishing text at once,
        // while three drafts start at upload 1/3 until uploadMomentMedia moves it forward.
        publishProgressText = if (mediaItems.isEmpty()) "正在发表…" else "正在上传 1/${mediaItems.size}…"
        // Both failure paths throw out of the block, so UploadHub marks the task failed.
        AppContainer.uploadHub.run(
            kind = UploadKind.MOMENT_POST,
            label = "朋友圈动态"
        ) {
            // The finally clears the busy flag however the block ends, cancelled or thrown
            // included, so the composer can always be dismissed and submitted again.
            try {
                val media = if (mediaItems.isEmpty()) {
                    emptyList()
                } else {
                    // Each draft's progress message is written straight into the state the sheet
                    // displays.
                    when (val outcome = uploadMomentMedia(context, mediaItems) { msg ->
                        publishProgressText = msg
                    }) {
                        is UploadOutcome.Ok -> outcome.media
                        is UploadOutcome.Fail -> {
                            // The finally below clears the busy flag, so the composer can be
                            // dismissed and submitted again. It stays open with the error shown.
                            publishErrorMessage = outcome.reason
                            publishFailed = true
                            // error() throws with the failure reason, so the post is never created
                            // and control goes to the finally.
                            error(outcome.reason)
                        }
                    }
                }
                // Reached only when every draft uploaded, or there were none.
                publishProgressText = "正在发表…"
                // Only a Success result counts as a created post.
                val created = vm.createPost(content, visibility, media) is ApiResult.Success
                if (created) {
                    publishErrorMessage = null
                    publishFailed = false
                    showComposer = false
                } else {
                    publishErrorMessage = "发表失败，请检查网络后重试"
                    publishFailed = true
                }
                // Runs after the flags are set, so the sheet already shows the message when the
                // block throws.
                check(created) { "发表失败" }
            } finally {
                // Clearing the progress text as well returns the sheet to its idle look.
                publishing = false; publishProgressText = null
            }
        }
    }

    Box(modifier = modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(bottom = Dimens.spaceXXL)
        ) {
            item("top_spacer") { GlassTopBarSpacer() }

            when {
                // The error item needs an empty list, since a failed next page with posts on
                // screen shows nothing here.
                state.posts.isEmpty() && state.error != null && !state.refreshing -> {
                    item("error") {
                        MomentsErrorItem(vm, state)
                    }
                }
                // With no posts but a refresh running, neither branch matches and only the footer
                // shows.
                state.posts.isEmpty() && !state.refreshing && state.error == null -> {
                    item("empty") {
                        MomentsEmptyItem {
                            showComposer = true
                        }
                    }
                }
            }

            // Post ids are the item keys, so they must be unique within the list; LazyColumn
            // rejects duplicate keys.
            items(state.posts, key = { it.id }) { post ->
                MomentPostItem(
                    post = post,
                    isScrolling = { isScrolling },
                    onOpenPost = onOpenPost,
                    onOpenMedia = onOpenMedia,
                    scope = scope,
                    vm = vm,
                    selfUserId = selfUserId
                )
                // Reaching the last post asks for the next page; loadMore skips it when none is left.
                if (post.id == state.posts.last().id) LaunchedEffect(post.id) { vm.loadMore() }
            }

            // The footer follows refresh only, not page loading.
            if (state.refreshing) {
                item("footer") {
                    MomentsFooterItem()
                }
            }
        }

        // Passing null as indication removes the press ripple from the action text.
        GlassTopBar(
            title = "朋友圈",
            modifier = Modifier.align(Alignment.TopCenter),
            actions = {
                val textColor = textPrimaryColor()
                val clickSource = remember { MutableInteractionSource() }
                Text(
                    "发表",
                    color = textColor,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .clickable(interactionSource = clickSource, indication = null, onClick = { showComposer = true })
                        .padding(Dimens.spaceS)
                )
            }
        )

        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = Dimens.spaceM, bottom = Dimens.spaceL)
        ) {
            // Opens the same composer as the top bar action.
            MomentFab(onClick = { showComposer = true })
        }

        GlassToastHost(
            state = toastState,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = Dimens.spaceXXL)
        )

        // The sheet shows only while showComposer is true; clearing it in submitCompose on success
        // removes the sheet.
        if (showComposer) {
            ComposerSheet(
                failed = publishFailed,
                failMessage = publishErrorMessage,
                publishing = publishing,
                progressText = publishProgressText,
                onDismiss = {
                    if (!publishing) showComposer = false
                },
                onPublish = ::submitCompose
            )
        }
    }
}

@Composable
private fun MomentFab(onClick: () -> Unit) {
    // Half the 56 dp size as corner radius makes the card a circle.
    GlassCard(
        modifier = Modifier
            .size(56.dp),
        level = GlassLevel.L4_CONTROL,
        cornerRadius = 28.dp,
        onClick = onClick
    ) {
        MomentFabContent()
    }
}

/**
 * Uploads drafts in order and returns their PostMedia in the same order, or the first failure as a
 * message naming the item's position; on failure, items already uploaded are not returned.
 */
private suspend fun uploadMomentMedia(
    context: Context,
    mediaItems: List<MomentMediaDraft>,
    onProgress: (String) -> Unit
): UploadOutcome {
    val out = mutableListOf<PostMedia>()
    val total = mediaItems.size
    for ((index, item) in mediaItems.withIndex()) {
        // Progress is reported before each item, so three drafts report 1/3, 2/3 and 3/3.
        onProgress("正在上传 ${index + 1}/$total…")
        when (item) {
            is MomentMediaDraft.Image -> {
                val image = MediaResolver.resolve(context, item.uri, "image")
                    ?: return UploadOutcome.Fail("第 ${index + 1} 个图片读取失败，请重新选择")
                // A GIF is recognised by mime type or file name and skips compression, so it is
                // uploaded as resolved.
                val isGif = image.mime.equals("image/gif", ignoreCase = true) ||
                    image.displayName.endsWith(".gif", ignoreCase = true)
                // A thrown compression error or an empty result falls back to the resolved file
                // with its own mime type.
                val compressed = if (isGif) null else runCatching {
                    ImageCompressor.compress(context, item.uri)
                }.getOrNull()?.takeIf { it.sizeBytes > 0L }
                val uploadFile = compressed?.file ?: image.file
                // Compressed output is always sent as JPEG.
                val uploadMime = if (compressed != null) "image/jpeg" else image.mime
                val imgRes = withTimeoutOrNull(IMAGE_UPLOAD_TIMEOUT_MS) {
                    AppContainer.uploadApi.upload("image", uploadFile, uploadMime, original = true)
                } ?: return UploadOutcome.Fail("第 ${index + 1} 个图片上传超时，请检查网络后重试")
                if (imgRes is ApiResult.Success) {
                    var thumbKey: String? = null
                    // Only a compressed image has a thumbnail to upload.
                    val thumb = compressed?.thumbFile
                    if (thumb != null) {
                        // Thumbnail upload is best-effort; failures are ignored.
                        runCatching {
                            val thumbRes = withTimeoutOrNull(COVER_UPLOAD_TIMEOUT_MS) {
                                AppContainer.uploadApi.upload("image", thumb, "image/jpeg", original = true)
                            }
                            if (thumbRes is ApiResult.Success) thumbKey = thumbRes.data.key
                        }
                    }
                    // Width and height come only from compression, so a GIF or uncompressed image
                    // is sent with null size.
                    out += PostMedia(
                        "image",
                        imgRes.data.key,
                        thumbKey,
                        compressed?.width,
                        compressed?.height
                    )
                } else {
                    // A result that is neither Success nor Failure shows "?" as its code.
                    val code = (imgRes as? ApiResult.Failure)?.code ?: "?"
                    return UploadOutcome.Fail("第 ${index + 1} 个图片上传失败（$code）")
                }
            }
            is MomentMediaDraft.Video -> {
                val draft = item.draft
                var coverKey: String? = null
                // Cover upload is best-effort; failures are ignored.
                runCatching {
                    withTimeoutOrNull(COVER_UPLOAD_TIMEOUT_MS) {
                        AppContainer.uploadApi.upload("image", draft.coverFile, "image/jpeg", original = true)
                    }?.let { cover ->
                        if (cover is ApiResult.Success) coverKey = cover.data.key
                    }
                }
                val vidRes = withTimeoutOrNull(VIDEO_UPLOAD_TIMEOUT_MS) {
                    AppContainer.uploadApi.upload("video", draft.file, draft.mime, original = true)
                } ?: return UploadOutcome.Fail("第 ${index + 1} 个视频上传超时（文件较大），请重试或换更小的视频")
                if (vidRes is ApiResult.Success) {
                    out += PostMedia(
                        "video",
                        vidRes.data.key,
                        coverKey,
                        draft.width,
                        draft.height,
                        draft.durationMs
                    )
                } else {
                    val code = (vidRes as? ApiResult.Failure)?.code ?: "?"
                    return UploadOutcome.Fail("第 ${index + 1} 个视频上传失败（$code）")
                }
            }
        }
    }
    // Reached only when every draft uploaded, so the list holds one entry per draft.
    return UploadOutcome.Ok(out)
}

/**
 * Shared height for the error and empty items so both fill the same space.
 */
private val EMPTY_STATE_HEIGHT = 320.dp

/** Full-height error shown when the first page failed; the button retries the refresh. */
@Composable
private fun MomentsErrorItem(vm: MomentsViewModel, state: MomentsUiState) {
    EmptyState(
        title = stringResource(R.string.moment_load_failed),
        description = state.error.orEmpty(),
        actionText = stringResource(R.string.action_retry),
        onAction = { vm.refresh() },
        modifier = Modifier.height(EMPTY_STATE_HEIGHT),
    )
}

/** Full-height empty state for a timeline with no posts; the button opens the composer. */
@Composable
private fun MomentsEmptyItem(onCompose: () -> Unit) {
    EmptyState(
        title = stringResource(R.string.state_empty),
        description = "",
        actionText = "发表",
        onAction = onCompose,
        modifier = Modifier.height(EMPTY_STATE_HEIGHT),
    )
}

/**
 * One timeline row: a [PostCard] that opens the post (also for the comment action), toggles the
 * like and offers delete only on the viewer's own posts.
 */
@Composable
private fun MomentPostItem(
    post: Post,
    @Suppress("UNUSED_PARAMETER") isScrolling: () -> Boolean,
    onOpenPost: (String) -> Unit,
    onOpenMedia: (String, String?) -> Unit,
    scope: CoroutineScope,
    vm: MomentsViewModel,
    selfUserId: String?,
) {
    PostCard(
        post = post,
        onClick = { onOpenPost(post.id) },
        onOpenMedia = onOpenMedia,
        onLike = { scope.launch { vm.toggleLike(post) } },
        onComment = { onOpenPost(post.id) },
        onDelete = if (post.author.id == selfUserId) {
            { scope.launch { vm.deletePost(post.id) } }
        } else null,
    )
}

/** Loading line at the end of the list while the timeline refreshes. */
@Composable
private fun MomentsFooterItem() {
    // Centred, padded text in full list width.
    Box(Modifier.fillMaxWidth().padding(Dimens.spaceM), contentAlignment = Alignment.Center) {
        Text(stringResource(R.string.state_loading), color = textPrimaryColor(), fontSize = 13.sp)
    }
}

/** The "+" mark of the compose button, drawn on a Canvas like the other icons. */
@Composable
private fun MomentFabContent() {
    // Read outside the Canvas, since composable calls are not allowed in the draw lambda.
    val tint = textPrimaryColor()
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(Dimens.iconSize)) {
            // Stroke width is a tenth of the canvas width, so a 24-pixel canvas draws 2.4-pixel
            // strokes.
            val stroke = size.width * 0.1f
            // Vertical bar through the centre from top to bottom edge.
            drawLine(tint, center.copy(y = 0f), center.copy(y = size.height), stroke, StrokeCap.Round)
            // Horizontal bar through the centre from left to right edge; round caps stretch both
            // bars by half a stroke past the edges.
            drawLine(tint, center.copy(x = 0f), center.copy(x = size.width), stroke, StrokeCap.Round)
        }
    }
}

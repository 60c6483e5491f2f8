/*
 * Shows one conversation: it gets or creates a ChatViewModel keyed by the conversation id,
 * collects its state flows, and draws a layered backdrop, a message list, a top bar, a typing row
 * and an input bar, with a long-press action sheet and a toast host on top. Media comes in through
 * system pickers and the camera, and `onMediaPicked` resolves each Uri on the IO dispatcher before
 * calling `viewModel.sendMedia`. Requests from the "more" panel arrive on `viewModel.moreActions`
 * and are turned back into launcher calls. Voice and file bubble taps go through `toggleVoice` and
 * `openFile`, which ask the ViewModel for a local path and then play the file or hand it to
 * another app. State shared across these paths includes `playingMessageId`, the menu target and
 * visibility pair, the pending capture path, the pending camera request flag, and
 * `AppContainer.openConversationId`, which is held only while this screen is in composition.
 */
package com.lantezo.app.ui.feature.chat

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import com.lantezo.app.R
import com.lantezo.app.core.common.Constants
import com.lantezo.app.core.di.AppContainer
import com.lantezo.app.core.util.FileUtil
import com.lantezo.app.core.util.Logger
import com.lantezo.app.domain.model.Message
import com.lantezo.app.domain.model.MessageContent
import com.lantezo.app.domain.model.MessageStatus
import com.lantezo.app.ui.components.ConnectionBanner
import com.lantezo.app.ui.components.TypingIndicator
import com.lantezo.app.ui.feature.media.VideoMeta
import com.lantezo.app.ui.feature.media.VideoResult
import com.lantezo.app.ui.glass.GlassBackdrop
import com.lantezo.app.ui.glass.GlassBottomSheet
import com.lantezo.app.ui.glass.GlassCard
import com.lantezo.app.ui.glass.GlassLevel
import com.lantezo.app.ui.glass.GlassToastHost
import com.lantezo.app.ui.glass.GlassToastState
import com.lantezo.app.ui.glass.GlassTopBar
import com.lantezo.app.ui.theme.Dimens
import com.lantezo.app.ui.theme.textPrimaryColor
import com.lantezo.app.ui.theme.textSecondaryColor
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Log tag passed to every `Logger.d` call in this file; those calls log the cancel and failure
 * paths of pickers and the camera.
 */
private const val TAG = "ChatScreen"

/** 拍照图片的 MIME */
private const val MIME_IMAGE_JPEG = "image/jpeg"

/** 文件选择的 MIME 过滤（任意类型） */
private const val MIME_ANY = "*/*"

/** 语音原始格式 MIME（M4A/AAC） */
private const val MIME_AUDIO_M4A = "audio/m4a"

/** 交给 ViewModel 的媒体 type */
private const val MEDIA_TYPE_IMAGE = "image"
/**
 * In this file this is only passed to `onPreviewMedia`. Picked videos are sent through `sendVideo`
 * with a prepared draft, not through `sendMedia` with this type.
 */
private const val MEDIA_TYPE_VIDEO = "video"

/** 会话 id 前缀：群聊 / 单聊 */
private const val CONV_PREFIX_GROUP = "g:"
/**
 * The top bar's "more" button checks a conversation id against these two prefixes. An id that
 * starts with neither leaves the button with no action.
 */
private const val CONV_PREFIX_SINGLE = "u:"

/**
 * 聊天页 —— 顶栏与消息列表**重叠**，列表可滚到顶栏下方。布局按层叠：
 * - 底层：[GlassBackdrop]。
 * - 中层：全屏 [MessageList]（顶部内边距让列表可见范围避让顶栏）。
 * - 顶层：[GlassTopBar]。
 * 输入区固定在底部，消息区在其上方可滚。
 * 图片 / 视频 / 文件经系统选择器、拍照经相机接入；语音 / 文件经气泡点击播放 / 打开；发送逻辑在 ViewModel。
 */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun ChatScreen(
    convId: String,
    title: String,
    onBack: () -> Unit,
    onOpenProfile: (peerId: String) -> Unit,
    onOpenGroupInfo: (groupId: String) -> Unit,
    onPreviewMedia: (localPath: String, type: String, title: String) -> Unit,
) {
    // 按会话 key 区分 ViewModel：Factory 注入 convId，切换会话不复用旧实例。
    val vmKey = CHAT_VM_KEY_PREFIX + convId
    // Keyed on `vmKey`, so a new factory is built whenever `convId` changes. The factory captures
    // the new `convId` in its closure.
    val factory = remember(vmKey) {
        object : ViewModelProvider.Factory {
            /**
             * The factory ignores `modelClass` and always builds a `ChatViewModel`. The cast is
             * only sound because the `viewModel` call below asks for `ChatViewModel`.
             */
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                ChatViewModel(convId) as T
        }
    }
    // Within the same ViewModelStoreOwner, each `vmKey` maps to its own instance. The factory runs
    // only when no instance exists yet for that key, so returning to the same conversation reuses
    // its ViewModel.
    val viewModel: ChatViewModel = viewModel(key = vmKey, factory = factory)
    // `collectAsStateWithLifecycle` collects only while the lifecycle is at least STARTED. While
    // the screen is in the background these values keep their last emission.
    val messages by viewModel.messages.collectAsStateWithLifecycle()
    val inputText by viewModel.inputText.collectAsStateWithLifecycle()
    val hasMore by viewModel.hasMore.collectAsStateWithLifecycle()
    val loadingMore by viewModel.loadingMore.collectAsStateWithLifecycle()
    val wsState by viewModel.wsState.collectAsStateWithLifecycle()
    val peerTyping by viewModel.peerTyping.collectAsStateWithLifecycle()
    val uploadPercent by viewModel.uploadPercent.collectAsStateWithLifecycle()
    val voiceLoadingIds by viewModel.voiceLoadingIds.collectAsStateWithLifecycle()
    // Both sets hold ids of messages whose attachment is being fetched. They are passed to the
    // list so the matching bubbles can show a loading state.
    val fileLoadingIds by viewModel.fileLoadingIds.collectAsStateWithLifecycle()

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val toastState = remember { GlassToastState() }
    // Used only by the sheet's copy action, which places the text of a text message on the system
    // clipboard.
    val clipboard = LocalClipboardManager.current
    val menuTarget = remember { mutableStateOf<Message?>(null) }
    // Sheet visibility is kept apart from the target. Every exit path of the sheet (dismiss, copy,
    // recall, resend) clears both values together.
    val menuVisible = remember { mutableStateOf(false) }

    // 长按气泡打开操作菜单（撤回 / 复制 / 重发）
    val openMenu: (Message) -> Unit = { msg ->
        menuTarget.value = msg
        menuVisible.value = true
    }

    // 语音播放器：记录当前正播消息 id 驱动气泡播放动画
    val voicePlayer = remember { VoicePlayer(context) }
    // Null means nothing is playing. `toggleVoice` sets it only after `player.play` reports a
    // start, and the player's completion and error callbacks reset it.
    val playingMessageId = remember { mutableStateOf<String?>(null) }
    // 在屏时记为打开的会话；离开页面释放播放器并清除正播状态
    DisposableEffect(Unit) {
        // Set on entry to mark this conversation as the one on screen.
        AppContainer.openConversationId = convId
        onDispose {
            // Releases the player when the screen leaves composition, so audio stops with the
            // screen.
            voicePlayer.release()
            playingMessageId.value = null
            // Cleared only if the value still equals this `convId`. If another chat screen has
            // already stored its own id, that id is left in place.
            if (AppContainer.openConversationId == convId) AppContainer.openConversationId = null
        }
    }

    // 拍照：权限（accompanist）+ 拍照 Uri（FileProvider）
    val cameraPermission = rememberPermissionState(Manifest.permission.CAMERA)
    // `TakePicture` returns only a Boolean, so the absolute path of the output file is kept here
    // for the result callback to read.
    val pendingCapturePath = remember { mutableStateOf<String?>(null) }
    // 是否正在因"申请相机权限"而发起拍照（授权后自动续发）
    val pendingCameraRequest = remember { mutableStateOf(false) }

    // —— 内容选择器（只解析 Uri；发送在 ViewModel） ——
    // 图片：PickVisualMedia
    val pickImageLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri -> onMediaPicked(uri, MEDIA_TYPE_IMAGE, context, viewModel, scope, toastState) }
    // 拍照：TakePicture 写入 FileProvider Uri，返回 true 表示成功
    val takePictureLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { success ->
        val path = pendingCapturePath.value
        // Cleared before the result is checked, so a later capture can never pick up this path.
        pendingCapturePath.value = null
        // A photo is sent only when the camera reports success and a path was stored. A cancelled
        // capture just logs.
        if (success && !path.isNullOrBlank()) {
            viewModel.sendMedia(path, MIME_IMAGE_JPEG, MEDIA_TYPE_IMAGE)
        } else {
            Logger.d(TAG, "拍照取消 / 失败")
        }
    }
    // 文件：GetContent 通用类型
    val pickFileLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri -> onMediaPicked(uri, "file", context, viewModel, scope, toastState) }
    // 视频：PickVisualMedia 选择后在协程中解析并发送
    val videoLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri == null) {
            // A null Uri from `PickVisualMedia` means the user backed out without choosing a
            // video.
            Logger.d(TAG, "视频选择取消")
        } else {
            // VideoMeta.prepare runs on Dispatchers.IO (copy, size / length limits, cover frame).
            // sendVideo is then called back on the composition scope.
            scope.launch {
                // Every `VideoResult` case is handled. Only `Ready` sends anything; each rejection
                // shows its own toast.
                when (val result = VideoMeta.prepare(context, uri)) {
                    is VideoResult.Ready -> viewModel.sendVideo(result.draft)
                    VideoResult.TooLong -> toastState.show(context.getString(R.string.chat_video_too_long))
                    VideoResult.TooLarge -> toastState.show(context.getString(R.string.chat_video_too_large))
                    VideoResult.Failed -> toastState.show(context.getString(R.string.chat_video_failed))
                }
            }
        }
    }

    // Creates the output file and its content Uri, stores the path, and only then launches the
    // camera, so the result callback always finds the path it needs.
    fun launchCapture() {
        val file = FileUtil.newImageFile(context)
        val fileUri =
            runCatching { FileUtil.uriForFile(context, file) }.getOrNull()
                ?: run {
                    toastState.show(context.getString(R.string.chat_media_failed))
                    // Returns from `launchCapture` itself, so on failure no path is stored and the
                    // camera is not opened.
                    return
                }
        pendingCapturePath.value = file.absolutePath
        takePictureLauncher.launch(fileUri)
    }

    // 编排-Effects：消费"更多"面板动作意图。拍照需相机权限；先检查，授权后再系统拍照。
    LaunchedEffect(viewModel) {
        // Collects for as long as this effect lives and restarts only if the `viewModel` instance
        // changes. Each action becomes a launcher call.
        viewModel.moreActions.collect { action ->
            when (action) {
                MoreAction.GALLERY ->
                    pickImageLauncher.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                    )
                MoreAction.CAMERA -> {
                    // With permission already granted, the camera opens at once and the pending
                    // flag below is not touched.
                    if (cameraPermission.status.isGranted) {
                        launchCapture()
                    } else {
                        // 标记"待拍照"，授权后续发
                        pendingCameraRequest.value = true
                        // The capture itself resumes in the `cameraGranted` effect below once the
                        // grant state flips to true.
                        cameraPermission.launchPermissionRequest()
                    }
                }
                MoreAction.FILE ->
                    pickFileLauncher.launch(MIME_ANY)
                // Video picks go to `videoLauncher`, whose callback prepares the video and sends
                // the draft with `sendVideo`.
                MoreAction.VIDEO ->
                    videoLauncher.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly),
                    )
            }
        }
    }

    // 授权结果回调：若有"待拍照"且已授予 → 续发拍照并清待办（被拒时忽略）
    val cameraGranted = cameraPermission.status.isGranted
    // The key is the grant state, so this runs on first composition and again whenever the state
    // changes. A denial keeps it false, so nothing launches.
    LaunchedEffect(cameraGranted) {
        // The flag check means a grant that did not come from the camera action does not open the
        // camera. The flag is cleared before the launch, so the capture is not started twice.
        if (cameraPermission.status.isGranted && pendingCameraRequest.value) {
            pendingCameraRequest.value = false
            launchCapture()
        }
    }

    // 编排-Effects：一次性提示（字符串资源 id）
    LaunchedEffect(viewModel) {
        // Each emission is a string resource id that is shown once as a toast.
        viewModel.userMessageRes.collect { res ->
            toastState.show(context.getString(res))
        }
    }
    // 已读回执：消息数量变化时标记全部已读
    LaunchedEffect(messages.size) {
        // Runs on first composition and whenever the message count changes. An update that keeps
        // the count the same, such as a status change, does not trigger it.
        viewModel.markReadAll()
    }

    // The backdrop is the bottom layer. Everything else in the screen draws inside it.
    GlassBackdrop(modifier = Modifier.fillMaxSize()) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // 输入区固定在底部，消息可视区由剩余高度 weight(1) 决定，列表在其中可滚动。
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The banner sits above the list. It takes the status bar inset, and its retry
                // action goes to the ViewModel.
                ConnectionBanner(
                    state = wsState,
                    onRetry = viewModel::retryConnection,
                    modifier = Modifier
                        .fillMaxWidth()
                        .statusBarsPadding(),
                )
                // 消息可视区：weight(1) 占满 横幅 与 输入区 之间；
                // 列表区域避让顶栏，向上与顶栏重叠。
                Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    // The list fills the weighted Box and is padded down by `Dimens.topBarHeight`.
                    // The top bar is drawn later in the same Box, so it covers that strip, and the
                    // list content can still scroll underneath it.
                    MessageList(
                        messages = messages,
                        isSending = false,
                        hasMore = hasMore,
                        loadingMore = loadingMore,
                        onLoadMore = viewModel::loadMore,
                        onMessageLongPress = { msg -> openMenu(msg) },
                        onImagePreview = { path -> onPreviewMedia(path, MEDIA_TYPE_IMAGE, title) },
                        onVideoPreview = { path -> onPreviewMedia(path, MEDIA_TYPE_VIDEO, title) },
                        onRetryMessage = viewModel::resend,
                        onVoicePlay = { msg -> toggleVoice(msg, voicePlayer, playingMessageId, viewModel, context, scope, toastState) },
                        playingMessageId = playingMessageId.value,
                        voiceLoadingIds = voiceLoadingIds,
                        onFileOpen = { msg -> openFile(msg, viewModel, context, scope, toastState) },
                        fileLoadingIds = fileLoadingIds,
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(top = Dimens.topBarHeight),
                    )
                    // 玻璃顶栏，覆盖于列表上方形成层叠浮层。
                    GlassTopBar(
                        title = title.ifBlank { stringResource(R.string.chat_title_default) },
                        navigationIcon = { TopBarIconButton(label = "返回", onClick = onBack, icon = TopBarIconKind.BACK) },
                        actions = {
                            TopBarIconButton(
                                label = "更多",
                                onClick = {
                                    when {
                                        // For example, "g:42" opens group info with "42". The
                                        // group prefix is tested first.
                                        convId.startsWith(CONV_PREFIX_GROUP) ->
                                            onOpenGroupInfo(convId.removePrefix(CONV_PREFIX_GROUP))
                                        // For example, "u:7" opens the profile of peer "7".
                                        convId.startsWith(CONV_PREFIX_SINGLE) ->
                                            onOpenProfile(convId.removePrefix(CONV_PREFIX_SINGLE))
                                    }
                                },
                                icon = TopBarIconKind.MORE,
                            )
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .align(Alignment.TopCenter),
                    )
                }
                // 对端正在输入
                if (peerTyping) {
                    // Shown only while `peerTyping` is true. Showing it takes height from the
                    // weighted message area, not from the input bar.
                    Row(
                        modifier = Modifier.padding(horizontal = Dimens.spaceM),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        TypingIndicator()
                        Text(
                            stringResource(R.string.chat_typing),
                            color = textSecondaryColor(),
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
                // 输入区：录音松手结果在此分发——录音成功交给 ViewModel 发送，其余给出提示。
                ChatInputBar(
                    text = inputText,
                    onTextChange = viewModel::onInputChange,
                    onSendText = viewModel::sendText,
                    onSendMedia = viewModel::handleMoreAction,
                    uploadPercent = uploadPercent,
                    onVoiceOutcome = { outcome ->
                        when (outcome) {
                            is VoiceRecordOutcome.Recorded ->
                                viewModel.sendMedia(
                                    localFileUri = outcome.localPath,
                                    mime = MIME_AUDIO_M4A,
                                    type = "voice",
                                    durationMs = outcome.durationMs,
                                )
                            // A recording judged too short is not sent. Only a toast appears.
                            VoiceRecordOutcome.TooShort ->
                                toastState.show(context.getString(R.string.chat_voice_too_short))
                            VoiceRecordOutcome.Failed ->
                                toastState.show(context.getString(R.string.chat_record_failed))
                            // Mic permission denial is reported by the input bar through this
                            // outcome. This screen only shows the toast.
                            VoiceRecordOutcome.PermissionDenied ->
                                toastState.show(context.getString(R.string.perm_mic_msg))
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // 长按气泡菜单（撤回 / 复制 / 重发）
            if (menuVisible.value) {
                // The target is read when the sheet is composed. The callbacks below act on this
                // value and then clear it.
                val target = menuTarget.value
                // The sheet also appears when `target` is null. In that case copy is disabled and
                // recall and resend stay hidden.
                MessageActionSheet(
                    message = target,
                    onDismiss = {
                        menuVisible.value = false
                        menuTarget.value = null
                    },
                    onCopy = {
                        (target?.content as? MessageContent.Text)?.let { clipboard.setText(AnnotatedString(it.text)) }
                        menuVisible.value = false
                        menuTarget.value = null
                        toastState.show(context.getString(R.string.chat_copied))
                    },
                    onRecall = {
                        target?.let(viewModel::recall)
                        menuVisible.value = false
                        menuTarget.value = null
                    },
                    onResend = {
                        target?.let(viewModel::resend)
                        menuVisible.value = false
                        menuTarget.value = null
                    },
                )
            }
            // 玻璃 Toast 顶层提示
            GlassToastHost(
                state = toastState,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding(),
            )
        }
    }
}

// ---- 长按气泡菜单（撤回 / 复制 / 重发） ----

/**
 * 长按气泡弹出的底部操作菜单，按消息类型 / 状态决定可见项：
 * - 复制：仅文字消息可用；
 * - 撤回：仅己方、未撤回、已确认（seq>0）、非发送失败且在撤回时限内的消息；
 * - 重发：仅己方发送失败的消息。
 * 点外部 / 返回 由 [onDismiss] 关闭。
 */
@Composable
private fun MessageActionSheet(
    message: Message?,
    onDismiss: () -> Unit,
    onCopy: () -> Unit,
    onRecall: () -> Unit,
    onResend: () -> Unit,
) {
    // A null message or any non-text content disables copy. The item is still shown, drawn in the
    // secondary color.
    val isText = message?.content is MessageContent.Text
    // Every condition must hold. For example, a message of your own with seq 5 and status other
    // than FAILED is hidden once the time since `createdAt` exceeds `RECALL_WINDOW_MS`, even by 1
    // ms.
    val isRecallable =
        message != null &&
            message.isSelf &&
            !message.recalled &&
            // 服务端尚未确认的消息无 seq，无法定位撤回目标
            message.seq > 0L &&
            // 发送失败的消息尚未进入服务端
            message.status != MessageStatus.FAILED &&
            // 撤回时限的本地预判（2 分钟）
            message.createdAt > 0L &&
            (System.currentTimeMillis() - message.createdAt) <= Constants.Time.RECALL_WINDOW_MS
    // Resend depends only on ownership and `isFailed`. Because recall excludes FAILED status, a
    // failed message normally shows resend but not recall.
    val isResendable = message != null && message.isSelf && message.isFailed

    // The copy item always appears. Recall and resend are added only when their checks pass, so
    // the sheet can show one, two or three items.
    GlassBottomSheet(onDismiss = onDismiss) {
        SheetAction(
            label = stringResource(R.string.chat_action_copy),
            enabled = isText,
            onClick = onCopy,
        )
        if (isRecallable) {
            SheetAction(
                label = stringResource(R.string.chat_action_recall),
                enabled = true,
                onClick = onRecall,
            )
        }
        // Resend is listed after recall, so the order is copy, recall, resend when all three
        // apply.
        if (isResendable) {
            SheetAction(
                label = stringResource(R.string.chat_action_resend),
                enabled = true,
                onClick = onResend,
            )
        }
    }
}

/**
 * One full-width glass row in the action sheet. It forwards `enabled` to the card, so a disabled
 * row keeps its place but uses the secondary text color.
 */
@Composable
private fun SheetAction(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // 菜单项用 L3_CARD；enabled=false 时文字用次要色。
    GlassCard(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Dimens.spaceM, vertical = Dimens.spaceXXS),
        level = GlassLevel.L3_CARD,
        cornerRadius = Dimens.radiusControl,
        enabled = enabled,
        onClick = onClick,
        sizeToContent = true,
    ) {
        // The inner Box gives the label its padding and aligns it to the start edge, centered
        // vertically inside the card.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Dimens.spaceM, vertical = Dimens.spaceM),
            contentAlignment = Alignment.CenterStart,
        ) {
            // Chosen on every composition, so a row's color follows `enabled` when the message
            // changes.
            val textColor =
                if (enabled) textPrimaryColor() else textSecondaryColor()
            Text(
                text = label,
                style = MaterialTheme.typography.bodyLarge,
                color = textColor,
            )
        }
    }
}

/** 顶栏图标按钮：L4_CONTROL 玻璃底 + Canvas 绘制的图标。 */
@Composable
private fun TopBarIconButton(
    label: String,
    onClick: () -> Unit,
    icon: TopBarIconKind,
) {
    // The icon has no visible text. `label` is set only as the content description, which is what
    // screen readers announce for the button.
    GlassCard(
        modifier = Modifier.padding(Dimens.spaceXXS),
        level = GlassLevel.L4_CONTROL,
        cornerRadius = Dimens.radiusControl,
        onClick = onClick,
        sizeToContent = true,
    ) {
        Box(
            modifier = Modifier
                .padding(Dimens.spaceXS)
                .semantics { contentDescription = label },
            contentAlignment = Alignment.Center,
        ) {
            TopBarIcon(kind = icon, color = textPrimaryColor())
        }
    }
}

// —— Canvas 绘制的顶栏图标 ——
@Composable
private fun TopBarIcon(
    kind: TopBarIconKind,
    color: Color,
) {
    // The canvas is `Dimens.iconSize` square. All shapes are scaled from its actual width and
    // height, so they follow any change to that size.
    Canvas(modifier = Modifier.size(Dimens.iconSize)) {
        // All points are fractions of the canvas. For a 24-unit icon, the back chevron runs (15.4, 4.8)
        // to (8.6, 12) to (15.4, 19.2).
        val w = size.width
        val h = size.height
        // The stroke width is converted from dp, so the line weight stays the same in dp across
        // screen densities.
        val stroke = Stroke(width = 1.8.dp.toPx())
        when (kind) {
            TopBarIconKind.BACK -> {
                val path = Path().apply {
                    moveTo(w * 0.64f, h * 0.20f)
                    lineTo(w * 0.36f, h * 0.50f)
                    lineTo(w * 0.64f, h * 0.80f)
                }
                drawPath(path, color, style = stroke)
            }
            TopBarIconKind.MORE -> {
                // Three dots at 25%, 50% and 75% of the height, each with a radius of 8% of the
                // width. On a 24-unit canvas, the centers are at y = 6, 12 and 18, with radius
                // 1.92.
                repeat(3) { i ->
                    drawCircle(color, radius = w * 0.08f, center = Offset(w * 0.5f, h * (0.25f + i * 0.25f)))
                }
            }
        }
    }
}

// ---- 拍照 / 相册选择解析（不持有 Android 句柄进 ViewModel） ----

/**
 * 把 [uri] 经 [MediaResolver] 解析后交给 [viewModel.sendMedia]。
 * null = 取消（仅记日志）；解析失败时 toast 提示。
 */
private fun onMediaPicked(
    uri: Uri?,
    type: String,
    context: Context,
    viewModel: ChatViewModel,
    scope: CoroutineScope,
    toastState: GlassToastState,
) {
    // A null Uri means the picker was cancelled. This is logged with the media type and nothing is
    // sent.
    if (uri == null) {
        Logger.d(TAG, "选择取消 type=$type")
        return
    }
    // As on the video path, the resolve (query and copy) runs on Dispatchers.IO. A null result
    // means resolution failed, as opposed to a null uri, which means cancellation.
    scope.launch {
        // The resolver returns a local path and a MIME type. The ViewModel only receives those
        // values, never the Uri or the context.
        val resolved = withContext(Dispatchers.IO) { MediaResolver.resolve(context, uri, type) }
        if (resolved == null) {
            toastState.show(context.getString(R.string.chat_media_failed))
            return@launch
        }
        // This runs back on the composition scope after the IO block. The `type` passed in
        // ("image" or "file") goes through to the ViewModel unchanged.
        viewModel.sendMedia(resolved.localPath, resolved.mime, type)
    }
}

/**
 * 语音气泡点击播放 / 停止：同一条消息再点 = 停止；不同消息 = 解析本地文件（必要时下载）
 * → 播放。播放期间记录 [playingMessageId] 驱动气泡播放动画；播放结束 / 出错清除。
 */
private fun toggleVoice(
    message: Message,
    player: VoicePlayer,
    playingMessageId: MutableState<String?>,
    viewModel: ChatViewModel,
    context: Context,
    scope: CoroutineScope,
    toastState: GlassToastState,
) {
    val content = message.content
    // Taps on anything other than a voice message are ignored.
    if (content !is MessageContent.Voice) return
    // 已在播这条 → 停止
    if (playingMessageId.value == message.id) {
        // A second tap on the message that is playing stops it and clears the id, without
        // resolving the file again.
        player.stop()
        playingMessageId.value = null
        return
    }
    // 既无远端 key 又无本地文件时不可播放
    val needsDownload = content.attachment.key.isBlank() && content.attachment.localUri.isNullOrBlank()
    // The message is playable if it has either a remote key or a local file. For example, a blank
    // key together with a null local Uri shows the "unavailable" toast.
    if (needsDownload) {
        toastState.show(context.getString(R.string.chat_voice_unavailable))
        return
    }
    scope.launch {
        // The ViewModel returns a local path, which may require a download first. A null or blank
        // result is treated as a failed download.
        val path = viewModel.resolveVoiceFile(message)
        if (path.isNullOrBlank()) {
            toastState.show(context.getString(R.string.chat_voice_download_failed))
            return@launch
        }
        // `play` returns whether playback started. Its completion and error callbacks both clear
        // `playingMessageId`, so the bubble animation stops either way.
        val started = player.play(
            path = path,
            onCompletion = { playingMessageId.value = null },
            onError = {
                playingMessageId.value = null
                toastState.show(context.getString(R.string.chat_voice_play_failed))
            },
        )
        // 仅在播放成功启动时记录正播 id
        playingMessageId.value = if (started) message.id else null
    }
}

/**
 * 文件气泡点击：解析本地文件（必要时下载）→ FileProvider → 系统打开。
 * 既无远端 key 又无本地文件时提示不可用；找不到可打开的应用时提示打开失败。
 */
private fun openFile(
    message: Message,
    viewModel: ChatViewModel,
    context: Context,
    scope: CoroutineScope,
    toastState: GlassToastState,
) {
    val content = message.content
    // Taps on anything other than a file message are ignored.
    if (content !is MessageContent.File) return
    // This uses the same rule as voice messages: a file that has neither a remote key nor a local
    // Uri cannot be opened.
    if (content.attachment.key.isBlank() && content.attachment.localUri.isNullOrBlank()) {
        toastState.show(context.getString(R.string.chat_file_unavailable))
        return
    }
    scope.launch {
        // Resolves the message to a local path, fetching the file first if needed. A null or blank
        // result counts as a failed download.
        val path = viewModel.resolveFileFile(message)
        if (path.isNullOrBlank()) {
            toastState.show(context.getString(R.string.chat_file_download_failed))
            return@launch
        }
        val file = File(path)
        // A returned path whose file is missing on disk gets the same toast as a failed download.
        if (!file.exists()) {
            toastState.show(context.getString(R.string.chat_file_download_failed))
            return@launch
        }
        // The file is exposed through `FileUtil.uriForFile` so another app can read it. If that
        // call throws, the "open failed" toast is shown.
        val uri =
            runCatching { FileUtil.uriForFile(context, file) }.getOrNull()
                ?: run {
                    toastState.show(context.getString(R.string.chat_file_open_failed))
                    return@launch
                }
        val intent =
            Intent(Intent.ACTION_VIEW).apply {
                // The attachment's MIME type is used when present. When it is blank, the type is
                // guessed from the file name, so the system can pick a suitable app.
                setDataAndType(
                    uri,
                    content.attachment.mime.ifBlank { FileUtil.mimeOf(file.name) },
                )
                // Gives the receiving app temporary read access to the content Uri. Without it,
                // the app could not open the file.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        // `startActivity` throws when no app can handle the intent. `runCatching` turns that, or
        // any other exception, into the "open failed" toast.
        runCatching { context.startActivity(intent) }.getOrElse {
            toastState.show(context.getString(R.string.chat_file_open_failed))
        }
    }
}

/**
 * Joined with the conversation id to form the ViewModel key. For example, "g:42" becomes
 * "chat:g:42".
 */
private const val CHAT_VM_KEY_PREFIX = "chat:"

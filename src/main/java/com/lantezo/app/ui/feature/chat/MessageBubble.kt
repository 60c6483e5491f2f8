/*
 * Renders one chat message as a row in the chat list. A recalled message collapses to a system
 * notice, and any other message becomes a glass bubble with the sender's avatar beside it: on the
 * left for others, on the right for one's own. Inside the bubble, MessageContentBody switches on
 * the content type and hands off to the text, image, video, voice or file renderers, which draw
 * their icons on a Canvas and pass taps and long presses back through the caller's lambdas.
 * Playback and download progress are not tracked here; the caller passes isVoicePlaying,
 * isVoiceLoading and isFileLoading in, and the bubble only reflects them. A shared imageRatio
 * helper sizes image and video bubbles from the attachment's dimensions.
 */
@file:OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)

package com.lantezo.app.ui.feature.chat

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.center
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lantezo.app.R
import com.lantezo.app.core.di.AppContainer
import com.lantezo.app.core.util.FileUtil
import com.lantezo.app.core.util.TimeUtil
import com.lantezo.app.data.local.entity.MessageEntity
import com.lantezo.app.domain.model.Message
import com.lantezo.app.domain.model.MessageContent
import com.lantezo.app.domain.model.MessageStatus
import com.lantezo.app.ui.components.AppAvatar
import com.lantezo.app.ui.components.MessageStatusIcon
import com.lantezo.app.ui.components.mediaErrorPainter
import com.lantezo.app.ui.components.mediaPlaceholderPainter
import com.lantezo.app.ui.glass.GlassBubble
import com.lantezo.app.ui.glass.GlassSystemBubble
import com.lantezo.app.ui.theme.Dimens
import com.lantezo.app.ui.theme.GlassTokens
import com.lantezo.app.ui.theme.LocalGlassIsDark
import com.lantezo.app.ui.theme.bubbleSentTextColor
import com.lantezo.app.ui.theme.statusError
import com.lantezo.app.ui.theme.textPrimaryColor
import com.lantezo.app.ui.theme.textSecondaryColor
import kotlin.math.sin

/**
 * The caller owns all state, and the bubble keeps only a remembered interaction source. For one's
 * own messages the bubble adds a timestamp and a status icon, and that icon also acts as the
 * resend button once sending has failed.
 */
@Composable
fun MessageBubble(
    message: Message,
    onLongClick: () -> Unit,
    onPreviewImage: (String) -> Unit,
    onPreviewVideo: (String) -> Unit = {},
    onResend: () -> Unit,
    onPlayVoice: (Message) -> Unit = {},
    isVoicePlaying: Boolean = false,
    isVoiceLoading: Boolean = false,
    onOpenFile: (Message) -> Unit = {},
    isFileLoading: Boolean = false,
    /** 是否播放入场动画 */
    showEnterAnimation: Boolean = false,
    /** 入场动画错峰序号 */
    staggerIndex: Int = 0,
) {
    // 撤回消息只显示系统提示
    if (message.recalled) {
        // Recalled messages return here before any avatar, nickname or timestamp is built, so
        // their content is not rendered by this composable. Only the wording differs between one's
        // own messages and others'.
        GlassSystemBubble(
            text = if (message.isSelf) {
                stringResource(R.string.chat_recalled_self)
            } else {
                stringResource(R.string.chat_recalled_other)
            },
        )
        return
    }
    val isSelf = message.isSelf
    val isGroupSystem = message.isGroupPlaceholder()
    // 内容区与状态图标共用的交互源
    val longPressInteraction = remember { MutableInteractionSource() }
    // The full-width Box pushes the row to the end for one's own messages and to the start for
    // others; the row itself only wraps its content.
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = if (isSelf) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(Dimens.spaceS),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Others' avatar comes before the bubble and one's own comes after it, so the avatar
            // sits on the outer edge in both cases. A blank nickname falls back to the sender id
            // as the name.
            if (!isSelf) {
                AppAvatar(
                    avatarKey = message.senderAvatarKey,
                    name = message.senderNickname.ifBlank { message.senderId },
                    size = Dimens.AvatarSmall,
                )
            }
            // showEnterAnimation and staggerIndex pass through unchanged, so whether bubbles
            // animate in, and in what order, is decided by the caller.
            GlassBubble(
                isSelf = isSelf,
                showEnterAnimation = showEnterAnimation,
                staggerIndex = staggerIndex,
                content = {
                    Column(horizontalAlignment = Alignment.Start) {
                        // 对方消息显示昵称
                        if (!isSelf && !isGroupSystem) {
                            // Shown above the content for others' messages, with the same
                            // blank-nickname fallback to the sender id that the avatar uses.
                            Text(
                                text = message.senderNickname.ifBlank { message.senderId },
                                color = textSecondaryColor(),
                                fontSize = 12.sp,
                                modifier = Modifier.padding(bottom = Dimens.spaceXXS),
                            )
                        }
                        // The interaction source passed here is the same instance the retry box
                        // below uses, so long presses on the content and taps on the status icon
                        // go to one source.
                        MessageContentBody(
                            message = message,
                            interaction = longPressInteraction,
                            onLongClick = onLongClick,
                            onPreviewImage = onPreviewImage,
                            onPreviewVideo = onPreviewVideo,
                            onPlayVoice = onPlayVoice,
                            isVoicePlaying = isVoicePlaying,
                            isVoiceLoading = isVoiceLoading,
                            onOpenFile = onOpenFile,
                            isFileLoading = isFileLoading,
                        )
                        // 时间 + 状态
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = Dimens.spaceXXS),
                            horizontalArrangement = Arrangement.End,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // One's own messages sit on a tinted bubble, so the time uses
                            // translucent white rather than the theme's secondary colour.
                            Text(
                                text = TimeUtil.formatMessageTime(message.createdAt),
                                color = if (isSelf) Color.White.copy(alpha = 0.7f)
                                else textSecondaryColor(),
                                fontSize = 10.sp,
                            )
                            if (isSelf) {
                                val failed = message.isFailed
                                // The lambda is remembered per message and onResend, so the
                                // clickable keeps the same callback across recompositions. It
                                // checks isFailed again when tapped, on top of enabled = failed,
                                // so a tap only resends a message that is still failed.
                                val tapRetry = remember(message, onResend) {
                                    {
                                        if (message.isFailed) onResend()
                                    }
                                }
                                // The tap target is exactly MESSAGE_STATUS_SIZE and shows no
                                // ripple. It is enabled only for failed messages, so in every
                                // other status the icon does not respond to taps.
                                Box(
                                    modifier = Modifier
                                        .padding(start = Dimens.spaceXS)
                                        .size(MESSAGE_STATUS_SIZE)
                                        .clickable(
                                            interactionSource = longPressInteraction,
                                            indication = null,
                                            enabled = failed,
                                            onClick = tapRetry,
                                        ),
                                    contentAlignment = Alignment.TopStart,
                                ) {
                                    // The domain status is mapped to the entity's integer
                                    // constants, which is the form MessageStatusIcon takes. Failed
                                    // messages get the error colour so the retry target stands out
                                    // from the white status tint.
                                    MessageStatusIcon(
                                        status = message.status.toEntityStatus(),
                                        tint = if (message.isFailed) statusError
                                        else Color.White.copy(alpha = 0.85f),
                                        size = MESSAGE_STATUS_SIZE,
                                    )
                                }
                            }
                        }
                    }
                },
            )
            if (isSelf) {
                AppAvatar(
                    avatarKey = message.senderAvatarKey,
                    name = message.senderNickname.ifBlank { message.senderId },
                    size = Dimens.AvatarSmall,
                )
            }
        }
    }
}

@Composable
private fun MessageContentBody(
    message: Message,
    interaction: MutableInteractionSource,
    onLongClick: () -> Unit,
    onPreviewImage: (String) -> Unit,
    onPreviewVideo: (String) -> Unit = {},
    onPlayVoice: (Message) -> Unit,
    isVoicePlaying: Boolean,
    isVoiceLoading: Boolean,
    onOpenFile: (Message) -> Unit = {},
    isFileLoading: Boolean = false,
) {
    // One's own messages use the sent-bubble text colour. The same colour is passed on to the file
    // bubble for its icon, name and size line.
    val textColor = if (message.isSelf) bubbleSentTextColor() else textPrimaryColor()
    // The click handler is empty on purpose; a long press calls onLongClick, with no ripple. Text,
    // image, voice and file content all receive it (tappable bubbles also take it on their own
    // click); video content does not.
    val longPress = Modifier.combinedClickable(
        interactionSource = interaction,
        indication = null,
        onLongClick = onLongClick,
        onClick = {},
    )
    // Text, voice and file branches get plain values and wrapped callbacks, so those renderers
    // never see the Message. The image and video branches pass the whole message, and those
    // renderers read the attachment back from message.content.
    when (val content = message.content) {
        is MessageContent.Text -> Text(
            text = content.text,
            color = textColor,
            fontSize = 15.sp,
            modifier = longPress,
        )

        is MessageContent.Image -> Box(modifier = longPress) {
            // The preview callback receives the attachment key rather than the built URL. The
            // image bubble sits inside a Box that carries the long-press modifier and also
            // installs its own combinedClickable.
            ImageBubble(
                message = message,
                onClick = { onPreviewImage(content.attachment.key) },
                onLongClick = onLongClick,
            )
        }

        is MessageContent.Voice -> VoiceBubble(
            durationMs = content.durationMs,
            isSelf = message.isSelf,
            isPlaying = isVoicePlaying,
            isLoading = isVoiceLoading,
            onClick = { onPlayVoice(message) },
            onLongClick = onLongClick,
            modifier = longPress,
        )

        is MessageContent.File -> FileBubble(
            name = content.name,
            sizeBytes = content.attachment.size,
            textColor = textColor,
            isLoading = isFileLoading,
            onClick = { onOpenFile(message) },
            onLongClick = onLongClick,
            modifier = longPress,
        )
        is MessageContent.Video -> VideoBubble(
            message = message,
            onClick = { onPreviewVideo(content.attachment.key) },
        )
    }
}

/** 图片气泡：图片 + 加载占位 + 失败占位，尺寸按附件宽高或默认比例。 */
@Composable
private fun ImageBubble(message: Message, onClick: () -> Unit, onLongClick: () -> Unit) {
    val isDark = LocalGlassIsDark.current
    // The cast yields null only if this is called with non-image content. In that case the ratio
    // falls back to 0.75 and the drawn placeholder icon shows.
    val attachment = (message.content as? MessageContent.Image)?.attachment
    // For example, a 1920×1080 landscape image gives 1080 / 1920 = 0.5625, so the box is 180dp
    // wide and about 101dp tall. A 1000×3000 portrait image gives 3.0, which is clamped to 1.6,
    // giving 288dp.
    val ratio = imageRatio(attachment?.width, attachment?.height)
    // The URL is built once per attachment key. A blank key, or an exception thrown by fileUrl,
    // yields null, which shows the placeholder icon instead of attempting a load.
    val imageUrl = remember(attachment?.key) {
        attachment?.key?.takeIf { it.isNotBlank() }?.let { key ->
            runCatching { AppContainer.httpClient.fileUrl(key) }.getOrNull()
        }
    }
    val gradient = GlassTokens.bgGradient(isDark)
    val interaction = remember { MutableInteractionSource() }
    // The gradient shows behind the image while it loads. Clipping to rounded corners also clips
    // the cropped image drawn inside.
    Box(
        modifier = Modifier
            .width(IMAGE_BUBBLE_WIDTH)
            .height(IMAGE_BUBBLE_WIDTH * ratio)
            .clip(RoundedCornerShape(Dimens.radiusControl))
            .background(Brush.linearGradient(gradient))
            .combinedClickable(interactionSource = interaction, indication = null, onLongClick = onLongClick, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (imageUrl != null) {
            // Crop fills the ratio-sized box and cuts off the overflow when the image's real ratio
            // was clamped. The placeholder and error painters cover the loading and failed states.
            AsyncImage(
                model = imageUrl,
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                placeholder = mediaPlaceholderPainter(),
                error = mediaErrorPainter(),
                contentScale = ContentScale.Crop,
            )
        } else {
            ImagePlaceholderIcon(tint = textSecondaryColor())
        }
    }
}

/** 视频气泡：封面（无则占位）+ 居中播放三角 + 时长。 */
@Composable
private fun VideoBubble(message: Message, onClick: () -> Unit) {
    val isDark = LocalGlassIsDark.current
    val video = message.content as? MessageContent.Video
    val att = video?.attachment
    val ratio = imageRatio(att?.width, att?.height)
    val coverUrl =
        remember(att?.thumbKey, att?.key) {
            // A non-blank thumbnail key wins; otherwise the video's own key is used as the cover.
            // The second blank check drops the cover when both keys are blank. The URL is
            // remembered on both keys, so a change to either one rebuilds it.
            val coverKey = att?.thumbKey?.takeIf { it.isNotBlank() } ?: att?.key
            coverKey?.takeIf { it.isNotBlank() }?.let { key ->
                runCatching { AppContainer.httpClient.fileUrl(key) }.getOrNull()
            }
        }
    val gradient = GlassTokens.bgGradient(isDark)
    // Non-video content falls back to 0, as does a zero duration, and 0 hides the duration badge
    // below.
    val durationMs = video?.durationMs ?: 0L
    val interaction = remember { MutableInteractionSource() }
    // Unlike the image, voice and file bubbles, this one uses a plain clickable and gets no
    // long-press modifier from MessageContentBody, so a long press on a video does not reach
    // onLongClick.
    Box(
        modifier =
            Modifier
                .width(IMAGE_BUBBLE_WIDTH)
                .height(IMAGE_BUBBLE_WIDTH * ratio)
                .clip(RoundedCornerShape(Dimens.radiusControl))
                .background(Brush.linearGradient(gradient))
                .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (coverUrl != null) {
            AsyncImage(
                model = coverUrl,
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                placeholder = mediaPlaceholderPainter(),
                error = mediaErrorPainter(),
                contentScale = ContentScale.Crop,
            )
        } else {
            ImagePlaceholderIcon(tint = textSecondaryColor())
        }
        // 居中播放三角
        Canvas(modifier = Modifier.size(46.dp)) {
            // The triangle scales with the 46dp canvas: r = 46 / 2.4 ≈ 19.2dp. It spans from about
            // 10.5dp left of centre to about 17.3dp right of it, and 19.2dp above and below. The
            // shorter left offset keeps its centroid within about 1.3dp of the canvas centre.
            val r = size.minDimension / 2.4f
            val cx = size.center.x
            val cy = size.center.y
            val tri = Path().apply {
                moveTo(cx - r * 0.55f, cy - r)
                lineTo(cx - r * 0.55f, cy + r)
                lineTo(cx + r * 0.90f, cy)
                close()
            }
            drawPath(tri, color = Color.White.copy(alpha = 0.92f))
        }
        // The badge is drawn only for positive durations. It is pinned bottom-right on a
        // translucent dark backing so the white text reads over any cover.
        if (durationMs > 0) {
            Text(
                text = TimeUtil.formatDuration(durationMs),
                color = Color.White,
                fontSize = 11.sp,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(4.dp)
                    .background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(4.dp))
                    .padding(horizontal = 4.dp, vertical = 1.dp),
            )
        }
    }
}

/** 语音气泡：[loading或波形图标] + 时长；加载时显示转圈指示器。 */
@Composable
private fun VoiceBubble(
    durationMs: Long,
    isSelf: Boolean,
    isPlaying: Boolean,
    isLoading: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // One's own messages use white and others the primary text colour, for both the wave and the
    // duration text.
    val tint = if (isSelf) Color.White else textPrimaryColor()
    // 播放时波形随相位"流动"（每根竖线高度做正弦微幅抖动 + 头尾错开相位）
    val infinite = rememberInfiniteTransition(label = "voice-play")
    // The transition runs whether or not the message is playing; its phase is simply not passed on
    // when isPlaying is false. Each cycle sweeps phase linearly from 0 to 1 over
    // VOICE_PROGRESS_CYCLE_MS and then restarts.
    val phase by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec =
            infiniteRepeatable(
                animation = tween(durationMillis = VOICE_PROGRESS_CYCLE_MS, easing = LinearEasing),
            ),
        label = "voice-play-phase",
    )
    val interaction = remember { MutableInteractionSource() }
    Row(
        modifier = modifier.combinedClickable(interactionSource = interaction, indication = null, onLongClick = onLongClick, onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(Dimens.spaceS),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Loading takes priority over playing. While loading, the spinner replaces the wave
        // entirely, so no animated wave shows even if isPlaying is true.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(Dimens.iconSize),
                color = tint,
                strokeWidth = 2.dp,
            )
        } else {
            Canvas(modifier = Modifier.size(Dimens.iconSize)) {
                drawVoiceWave(tint, if (isPlaying) phase else null)
            }
        }
        Text(text = TimeUtil.formatDuration(durationMs), color = tint, fontSize = 14.sp)
    }
}

/**
 * This is the peak change in bar length while playing, as a fraction of the canvas height. It is
 * added to each bar's base ratio before clamping.
 */
private const val PLAY_WAVE_WOBBLE = 0.22f
/**
 * Period in milliseconds of one full wave cycle, over which every bar completes one sine swing.
 */
private const val VOICE_PROGRESS_CYCLE_MS = 900
/**
 * Fixed width shared by image and video bubbles. Their height is this width times imageRatio, so
 * it ranges from 72dp (0.4) to 288dp (1.6), and is 135dp when dimensions are missing.
 */
private val IMAGE_BUBBLE_WIDTH = 180.dp
private val FILE_BUBBLE_WIDTH = 200.dp
/**
 * Used for both the retry tap box and the status icon, so the tap area matches the drawn icon
 * exactly.
 */
private val MESSAGE_STATUS_SIZE = 14.dp

/** 文件气泡：图标 + 文件名 + 大小，加载中显示转圈指示器。 */
@Composable
private fun FileBubble(
    name: String,
    sizeBytes: Long,
    textColor: Color,
    isLoading: Boolean = false,
    onClick: () -> Unit = {},
    onLongClick: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val interaction = remember { MutableInteractionSource() }
    // The caller's modifier comes first, followed by the fixed width and this bubble's own click
    // handling, where a tap calls onClick and a long press calls onLongClick.
    Row(
        modifier = modifier
            .width(FILE_BUBBLE_WIDTH)
            .combinedClickable(interactionSource = interaction, indication = null, onLongClick = onLongClick, onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(Dimens.spaceS),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Canvas(modifier = Modifier.size(Dimens.iconSize)) {
            drawFileIcon(tint = textColor)
        }
        // weight(1f) gives the text column whatever width is left after the icon and spacing. That
        // bounded width is what lets a long name ellipsize on a single line.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(text = name, color = textColor, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // While the file is loading, the formatted size line is replaced by a small spinner in
            // the text's colour.
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp).padding(top = Dimens.spaceXXS),
                    color = textColor,
                    strokeWidth = 2.dp,
                )
            } else {
                Text(
                    text = FileUtil.formatSize(sizeBytes),
                    color = textColor.copy(alpha = 0.7f),
                    fontSize = 11.sp,
                )
            }
        }
    }
}

@Composable
private fun ImagePlaceholderIcon(tint: Color) {
    // Every coordinate below is a fraction of the canvas, so the drawing scales with side, which
    // is 1.5 times the standard icon size.
    val side = Dimens.iconSize * 1.5f
    Canvas(modifier = Modifier.size(side)) {
        val w = size.width
        val h = size.height
        val stroke = w * 0.09f
        // The frame is inset 10% horizontally and 18% vertically, giving a landscape rectangle 80%
        // wide and 64% tall with corners rounded to a tenth of the width.
        drawRoundRect(
            color = tint,
            topLeft = Offset(w * 0.10f, h * 0.18f),
            size = Size(w * 0.80f, h * 0.64f),
            cornerRadius = CornerRadius(w * 0.10f),
            style = Stroke(width = stroke),
        )
        // A small filled circle in the frame's upper-left area, drawn solid rather than stroked.
        drawCircle(tint, radius = w * 0.07f, center = Offset(w * 0.34f, h * 0.36f))
        // The ridge is an open polyline, not closed, so only the line itself is stroked. Round
        // caps soften its two free ends at 72% of the height.
        val mountain = Path().apply {
            moveTo(w * 0.16f, h * 0.72f)
            lineTo(w * 0.40f, h * 0.48f)
            lineTo(w * 0.58f, h * 0.64f)
            lineTo(w * 0.70f, h * 0.54f)
            lineTo(w * 0.84f, h * 0.72f)
        }
        drawPath(mountain, tint, style = Stroke(width = stroke, cap = StrokeCap.Round))
    }
}

/**
 * 语音波形图标：5 根竖线。
 * 高度按固定比例构成（低-中-高-中-低）。
 * [phase] 非空（播放中）时每根做正弦微抖动，头尾错开相位像声波流动；null 则静态。
 */
private fun DrawScope.drawVoiceWave(
    tint: Color,
    phase: Float? = null,
) {
    val w = size.width
    val h = size.height
    val stroke = w * 0.10f
    // Five base lengths as fractions of the canvas height, tallest in the middle, used directly
    // when phase is null.
    val baseRatios = listOf(0.30f, 0.60f, 0.85f, 0.55f, 0.35f)
    baseRatios.forEachIndexed { index, base ->
        val ratio =
            if (phase == null) {
                base
            } else {
                // 各竖线按序号错开相位，整体随 phase 摆动
                val t = (phase + index.toFloat() / baseRatios.size) % 1f
                // Continuing that example, sin(2π·0.9) ≈ -0.588, times 0.22 ≈ -0.129, so the
                // middle bar drops from 0.85 to about 0.72. The clamp keeps bars visible and
                // inside the canvas: the first bar at 0.30 - 0.22 = 0.08 is held at 0.18, and the
                // middle bar at 0.85 + 0.22 = 1.07 is held at 1.
                val wobble = sin(2f * Math.PI.toFloat() * t) * PLAY_WAVE_WOBBLE
                (base + wobble).coerceIn(0.18f, 1f)
            }
        // Bars are spaced 16% of the width apart starting at 18%. The five bars therefore sit at
        // 18%, 34%, 50%, 66% and 82%, symmetric about the centre.
        val x = w * (0.18f + index * 0.16f)
        // half is half the bar length, so each bar spans ratio × height, centred vertically on the
        // canvas.
        val half = h * 0.5f * ratio
        drawLine(
            color = tint,
            start = Offset(x, h * 0.5f - half),
            end = Offset(x, h * 0.5f + half),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
    }
}

/** 文件图标：折角文档。 */
private fun DrawScope.drawFileIcon(tint: Color) {
    val w = size.width
    val h = size.height
    val stroke = w * 0.09f
    // The outline runs clockwise from the top-left, with the top-right corner cut diagonally from
    // (60%, 12%) to (78%, 30%).
    val body = Path().apply {
        moveTo(w * 0.24f, h * 0.12f)
        lineTo(w * 0.60f, h * 0.12f)
        lineTo(w * 0.78f, h * 0.30f)
        lineTo(w * 0.78f, h * 0.88f)
        lineTo(w * 0.24f, h * 0.88f)
        close()
    }
    drawPath(body, tint, style = Stroke(width = stroke, cap = StrokeCap.Round))
    // These two strokes draw the fold: one goes straight down from the start of the cut, and the
    // other goes across to where the cut meets the right edge.
    drawLine(tint, Offset(w * 0.60f, h * 0.12f), Offset(w * 0.60f, h * 0.30f), strokeWidth = stroke, cap = StrokeCap.Round)
    drawLine(tint, Offset(w * 0.60f, h * 0.30f), Offset(w * 0.78f, h * 0.30f), strokeWidth = stroke, cap = StrokeCap.Round)
}

/** 转成状态图标使用的整型状态值。 */
private fun MessageStatus.toEntityStatus(): Int = when (this) {
    // Because this when is an expression over the enum, it must cover every MessageStatus entry.
    // Adding a status fails compilation until it is mapped here.
    MessageStatus.SENDING -> MessageEntity.STATUS_SENDING
    MessageStatus.SENT -> MessageEntity.STATUS_SENT
    MessageStatus.DELIVERED -> MessageEntity.STATUS_DELIVERED
    MessageStatus.READ -> MessageEntity.STATUS_READ
    MessageStatus.FAILED -> MessageEntity.STATUS_FAILED
}

/** 按宽高比计算气泡高宽比，限制在 0.4~1.6，缺少尺寸时取 0.75。 */
private fun imageRatio(width: Int?, height: Int?): Float =
    if (width != null && height != null && width > 0 && height > 0) (height.toFloat() / width).coerceIn(0.4f, 1.6f)
    else 0.75f

/** 是否群聊占位消息；目前恒为 false。 */
private fun Message.isGroupPlaceholder(): Boolean = false

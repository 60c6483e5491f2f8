/*
 * Renders one feed post as a vertical Compose column: author header with an optional delete label,
 * body text, a media grid, an optional recent-comment preview, and a like/comment row closed by a
 * thin divider. PostCard turns the post's media or legacy image keys into a single list for
 * MediaGrid, hands each comment to CommentLine and each action to ActionItem, and ActionItem draws
 * its icon through drawMomentIcon. Taps leave only through the callbacks, and every clickable here
 * uses a remembered interaction source with a null indication, so no ripple is drawn.
 */
package com.lantezo.app.ui.feature.moments

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.lantezo.app.core.common.Constants
import com.lantezo.app.core.di.AppContainer
import com.lantezo.app.domain.model.Post
import com.lantezo.app.domain.model.PostComment
import com.lantezo.app.domain.model.PostMedia
import com.lantezo.app.ui.components.AppAvatar
import com.lantezo.app.ui.components.mediaErrorPainter
import com.lantezo.app.ui.components.mediaPlaceholderPainter
import com.lantezo.app.ui.glass.GlassCard
import com.lantezo.app.ui.glass.GlassLevel
import com.lantezo.app.ui.theme.Dimens
import com.lantezo.app.ui.theme.accentPink
import com.lantezo.app.ui.theme.textPrimaryColor
import com.lantezo.app.ui.theme.textSecondaryColor

/**
 * 朋友圈单条动态卡片：头像+昵称+时间 / 文字 / 媒体宫格 / 评论预览 / 赞评区。
 * [onClick] 非空且非 [isDetail] 时整卡可点；[showComments]=false 时不画评论预览。
 */
@Composable
fun PostCard(
    post: Post,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    onOpenMedia: ((String, String) -> Unit)? = null,   // (key,type)
    onLike: () -> Unit = {},
    onComment: () -> Unit = {},
    onDelete: (() -> Unit)? = null,
    showComments: Boolean = true,
    isDetail: Boolean = false,
) {
    // Remembered so the same source survives recomposition; the card is clickable only when
    // onClick is given and the card is not in detail mode.
    val src = remember { MutableInteractionSource() }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .then(if (onClick != null && !isDetail) Modifier.clickable(src, null, onClick = onClick) else Modifier)
            .padding(horizontal = Dimens.spaceM, vertical = Dimens.spaceS),
    ) {
        // 头部：头像 + 昵称 + 时间 ；onDelete 非空时显示"删除"
        Row(Modifier.fillMaxWidth()) {
            AppAvatar(post.author.avatarKey, post.author.nickname, Dimens.avatarConversation)
            Spacer(Modifier.width(Dimens.spaceS))
            // weight(1f) lets the name column take all remaining width, which pushes the delete
            // label to the right edge.
            Column(Modifier.weight(1f)) {
                // A blank or whitespace-only nickname falls back to the username, while the avatar
                // above still receives the nickname as it is.
                Text(post.author.nickname.ifBlank { post.author.username }, color = textPrimaryColor(), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(formatRelativeTime(post.createdAt), color = textSecondaryColor(), fontSize = 12.sp, modifier = Modifier.padding(top = Dimens.spaceXXS))
            }
            if (onDelete != null) {
                // Remembered inside the branch, so this source exists only while onDelete is
                // non-null.
                val deleteSource = remember { MutableInteractionSource() }
                Text("删除", color = textSecondaryColor(), fontSize = 13.sp,
                    modifier = Modifier.clickable(deleteSource, null, onClick = { onDelete() }).padding(Dimens.spaceXS))
            }
        }

        // Whitespace-only content is skipped, so no empty padded line appears.
        if (post.content.isNotBlank()) {
            Text(post.content, color = textPrimaryColor(), fontSize = 15.sp, lineHeight = 22.sp,
                modifier = Modifier.fillMaxWidth().padding(top = Dimens.spaceS))
        }

        // The media list wins; only when it is empty is each plain image string wrapped as an
        // "image" entry, so posts carrying only image keys still render.
        val media = post.media.ifEmpty { post.images.map { PostMedia("image", it) } }
        // When both lists are empty the grid and its top padding are left out entirely.
        if (media.isNotEmpty()) MediaGrid(media, onOpenMedia)

        // 最近评论预览（动态流里的轻量版）
        if (showComments && post.lastComments.isNotEmpty()) {
            // Every entry in lastComments is shown at 13sp; the count is not capped here.
            Spacer(Modifier.height(Dimens.spaceS))
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(Dimens.radiusControl))
                    .background(Color.Black.copy(alpha = 0.04f)).padding(Dimens.spaceS),
            ) {
                post.lastComments.forEach { c -> CommentLine(c, fontSize = 13) }
            }
        }

        // 操作区：赞 / 评
        Spacer(Modifier.height(Dimens.spaceS))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Dimens.spaceL)) {
            // A positive count replaces the label, e.g. likeCount 0 shows "赞" and 3 shows "3";
            // likedByMe turns icon and text pink.
            ActionItem(ActionIcon.LIKE, if (post.likeCount > 0) "${post.likeCount}" else "赞", post.likedByMe, onLike)
            // The comment action is passed false, so it is never tinted as active.
            ActionItem(ActionIcon.COMMENT, if (post.commentCount > 0) "${post.commentCount}" else "评论", false, onComment)
        }

        // 朋友圈式条目分隔线：两相邻动态之间的细分割
        Divider(thickness = 0.5.dp, color = textSecondaryColor().copy(alpha = 0.22f))
    }
}

/** 一条评论："昵称：内容" 或 "昵称 回复 某某：内容" */
@Composable
fun CommentLine(comment: PostComment, fontSize: Int = 14, modifier: Modifier = Modifier) {
    // A blank nickname is replaced by a generic label.
    val name = comment.user.nickname.ifBlank { "用户" }
    // Only a null reply target drops the reply part; a blank nickname there is still appended.
    val replyTo = comment.replyToUser?.nickname
    // For example, "A" replying to "B" with "ok" gives "A 回复 B：ok", and without a reply target
    // "A：ok", using a full-width colon.
    val text = buildString {
        append(name)
        if (replyTo != null) append(" 回复 $replyTo")
        append("：")
        append(comment.content)
    }
    // Line height is the font size plus 6, e.g. 13 gives 19sp.
    Text(
        text = text, color = textSecondaryColor(), fontSize = fontSize.sp, lineHeight = (fontSize + 6).sp,
        modifier = modifier.fillMaxWidth(),
    )
}

/** 媒体宫格（1：大图；多：3列方格，最多 9 个）。封面优先用 thumbKey，没有则用原文件。 */
@Composable
private fun MediaGrid(media: List<PostMedia>, onOpenMedia: ((String, String) -> Unit)?) {
    // One item gets a single 200dp tile; any larger count uses 96dp tiles in three columns.
    val cols = if (media.size == 1) 1 else 3
    val tile = if (media.size == 1) 200.dp else 96.dp
    Column(Modifier.fillMaxWidth().padding(top = Dimens.spaceS)) {
        // Items past the limit are dropped before chunking; e.g. 5 items give a row of 3 and a row
        // of 2, and the short row is padded with an empty box of tile size so the columns stay
        // aligned.
        media.take(Constants.File.MAX_MOMENT_MEDIA).chunked(cols).forEach { rowItems ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Dimens.spaceXS)) {
                // The cover uses thumbKey when present, else key; any exception from fileUrl
                // becomes null, which shows a text label instead of an image.
                rowItems.forEach { m ->
                    val url = runCatching { AppContainer.httpClient.fileUrl(m.thumbKey ?: m.key) }.getOrNull()
                    // A tap reports the original key and type, not the thumbnail key, and does
                    // nothing when onOpenMedia is null.
                    GlassCard(
                        modifier = Modifier.size(tile).clip(RoundedCornerShape(Dimens.radiusControl)),
                        level = GlassLevel.L4_CONTROL,
                        cornerRadius = Dimens.radiusControl,
                        onClick = { onOpenMedia?.invoke(m.key, m.type) },
                        contentPadding = PaddingValues(0.dp),
                    ) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            if (url != null) {
                                AsyncImage(model = url, contentDescription = null,
                                    modifier = Modifier.fillMaxSize(),
                                    placeholder = mediaPlaceholderPainter(),
                                    error = mediaErrorPainter(),
                                    contentScale = ContentScale.Crop)
                            } else {
                                Text(if (m.type == "video") "视频" else "图", color = textSecondaryColor(), fontSize = 14.sp)
                            }
                            // The play triangle is drawn over video tiles whether or not an image
                            // URL was available.
                            if (m.type == "video") {
                                Canvas(Modifier.size(36.dp)) {
                                    // s is the smaller side divided by 2.6; on the 36dp canvas s
                                    // is about 13.8dp, so the triangle runs from about 7.6dp left
                                    // of center to 12.4dp right, and 13.8dp above and below it.
                                    val s = size.minDimension / 2.6f
                                    val cx = center.x; val cy = center.y
                                    val path = Path().apply {
                                        moveTo(cx - s * 0.55f, cy - s)
                                        lineTo(cx - s * 0.55f, cy + s)
                                        lineTo(cx + s * 0.9f, cy)
                                        close()
                                    }
                                    drawPath(path, Color.White.copy(alpha = 0.92f))
                                }
                            }
                        }
                    }
                }
                // 行尾占位
                repeat(cols - rowItems.size) { Box(Modifier.size(tile)) }
            }
            // A spacer follows every row, the last one included.
            Spacer(Modifier.height(Dimens.spaceXS))
        }
    }
}

private enum class PostCardActionIcon { LIKE, COMMENT }

/** 操作按钮（赞/评，canvas 画图标）；active 时变粉。 */
@Composable
private fun ActionItem(icon: ActionIcon, label: String, active: Boolean, onClick: () -> Unit) {
    // The active state tints both the icon and the label.
    val tint = if (active) accentPink else textSecondaryColor()
    val src = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier.clickable(src, null, onClick = { onClick() }),
        horizontalArrangement = Arrangement.spacedBy(Dimens.spaceXS),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is drawn on an 18dp canvas in the chosen tint.
        Canvas(Modifier.size(18.dp)) { drawMomentIcon(icon, tint) }
        Text(label, color = tint, fontSize = 13.sp)
    }
}

private fun DrawScope.drawMomentIcon(icon: ActionIcon, tint: Color) {
    // Every coordinate is a fraction of the canvas size, so the icons scale with the canvas.
    val w = size.width; val h = size.height
    when (icon) {
        // The heart starts at the bottom point (0.5w, 0.86h); two cubic curves, mirrored about the
        // vertical center, meet at the top dip (0.5w, 0.34h) and the shape is filled.
        ActionIcon.LIKE -> { // 爱心
            val path = Path().apply {
                moveTo(w * 0.5f, h * 0.86f)
                cubicTo(w * 0.02f, h * 0.42f, w * 0.18f, h * 0.04f, w * 0.5f, h * 0.34f)
                cubicTo(w * 0.82f, h * 0.04f, w * 0.98f, h * 0.42f, w * 0.5f, h * 0.86f)
                close()
            }
            drawPath(path, tint, style = Fill)
        }
        ActionIcon.COMMENT -> { // 对话气泡
            // A stroked ring of radius 0.36w centered at 0.42h; on an 18dp canvas that is a radius
            // of about 6.5dp with a 2.2dp stroke.
            val r = w * 0.36f
            drawCircle(tint, radius = r, center = Offset(w * 0.5f, h * 0.42f), style = Stroke(width = w * 0.12f))
            // A filled triangle hanging below the ring's lower left forms the bubble's tail.
            val tail = Path().apply { moveTo(w * 0.34f, h * 0.74f); lineTo(w * 0.18f, h * 0.96f); lineTo(w * 0.5f, h * 0.74f); close() }
            drawPath(tail, tint, style = Fill)
        }
    }
}

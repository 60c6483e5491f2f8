/*
 * Renders a bottom sheet where the user writes a moment, attaches images or one video, chooses who
 * can see it and publishes. ComposerSheet holds all draft state (text, visibility, media list) and
 * passes it outward only through onPublish, while the caller drives the failed, publishing and
 * progress values back in. Picked images go straight into the shared media list. A picked video is
 * passed to handleVideoPick in a coroutine together with that list and the toast state.
 * MomentMediaGrid turns the list into three-column rows of MediaTile and AddTile cells, and a pair
 * of VisibilityChip cards switches the visibility string.
 */
package com.lantezo.app.ui.feature.moments

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lantezo.app.R
import com.lantezo.app.core.common.Constants
import com.lantezo.app.ui.components.mediaErrorPainter
import com.lantezo.app.ui.components.mediaPlaceholderPainter
import com.lantezo.app.ui.glass.GlassBottomSheet
import com.lantezo.app.ui.glass.GlassCard
import com.lantezo.app.ui.glass.GlassLevel
import com.lantezo.app.ui.glass.GlassPrimaryButton
import com.lantezo.app.ui.glass.GlassTextField
import com.lantezo.app.ui.glass.GlassToastHost
import com.lantezo.app.ui.glass.GlassToastState
import com.lantezo.app.ui.theme.Dimens
import com.lantezo.app.ui.theme.textPrimaryColor
import com.lantezo.app.ui.theme.textSecondaryColor
import kotlinx.coroutines.launch

/**
 * Draft state lives only in remember, so it survives recomposition but resets when the sheet
 * leaves composition. While publishing is true, adding media, removing media and publishing are
 * blocked. The text field and the visibility chips are not gated by that flag.
 */
@Composable
fun ComposerSheet(
    failed: Boolean = false,
    failMessage: String? = null,
    publishing: Boolean = false,
    progressText: String? = null,
    onDismiss: () -> Unit,
    onPublish: (content: String, visibility: String, media: List<MomentMediaDraft>) -> Unit,
) {
    var content by remember { mutableStateOf("") }
    // Visibility is a raw string, either "all" or "friends", and is handed to onPublish unchanged.
    var visibility by remember { mutableStateOf("all") }
    // This is a snapshot state list, so adding or removing a draft recomposes the grid and
    // recomputes hasVideo, canAddImage, canAddVideo and canPublish below.
    val media = remember { mutableStateListOf<MomentMediaDraft>() }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val toastState = remember { GlassToastState() }
    val maxMedia = Constants.File.MAX_MOMENT_MEDIA

    // Recomputed from the list on each recomposition. It hides the video add tile and, inside the
    // video result callback, rejects a second video.
    val hasVideo = media.any { it is MomentMediaDraft.Video }

    val imageLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(),
    ) { uris ->
        if (uris != null) {
            // The remaining room is measured when the picker returns, not when it opened. It is
            // floored at zero because take throws on a negative count. For example, with a limit
            // of 9 and 7 drafts attached, picking 5 images keeps only the first 2.
            val remaining = (maxMedia - media.size).coerceAtLeast(0)
            uris.take(remaining).forEach { media.add(MomentMediaDraft.Image(it)) }
        }
    }
    // This is the single-pick contract, so a cancelled picker yields null and the result is
    // ignored.
    val videoLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) {
            // Only a single video may be attached.
            if (hasVideo) {
                // The toast shows through the GlassToastHost that is stacked over the form in the
                // Box below.
                toastState.show(context.getString(R.string.moment_video_only_one))
            } else {
                // The work runs in the composition's coroutine scope, so it is cancelled if the
                // sheet leaves composition. handleVideoPick receives the same media list and toast
                // state, so anything it adds to the list appears in the grid.
                scope.launch { handleVideoPick(context, uri, media, toastState) }
            }
        }
    }

    // The Box stacks the form and the toast host so the toast can overlay the top of the form.
    GlassBottomSheet(onDismiss) {
        Box(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = "发表动态",
                    color = textPrimaryColor(),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(start = Dimens.spaceM, top = Dimens.spaceS, bottom = Dimens.spaceM),
                )

                // Text is stored untrimmed while typing and is trimmed only when it is passed to
                // onPublish.
                GlassTextField(
                    value = content,
                    onValueChange = { content = it },
                    placeholder = "这一刻的想法...",
                    singleLine = false,
                    maxLines = 6,
                )

                // Both add tiles disappear once the list reaches the limit. The video tile also
                // disappears once any video is attached.
                val canAddImage = !publishing && media.size < maxMedia
                val canAddVideo = !publishing && media.size < maxMedia && !hasVideo

                MomentMediaGrid(
                    media = media,
                    canAddImage = canAddImage,
                    canAddVideo = canAddVideo,
                    onRemove = { if (!publishing) media.remove(it) },
                    onAddImage = {
                        if (!publishing) {
                            // The picker is restricted to images. The limit is applied again in
                            // the result callback, because a multi-pick can return more items than
                            // the room left.
                            imageLauncher.launch(
                                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                            )
                        }
                    },
                    onAddVideo = {
                        if (!publishing) {
                            // The picker is restricted to videos. The single-video rule is
                            // enforced in the result callback, not here.
                            videoLauncher.launch(
                                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly),
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth().padding(top = Dimens.spaceM),
                )

                // Shows the caller's message, falling back to the generic string resource when
                // failMessage is null, in a fixed color.
                if (failed) {
                    Text(
                        text = failMessage ?: stringResource(R.string.moment_publish_failed),
                        color = Color(0xFFD9534F),
                        fontSize = 13.sp,
                        modifier = Modifier.fillMaxWidth().padding(top = Dimens.spaceS),
                    )
                }

                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = Dimens.spaceM),
                    horizontalArrangement = Arrangement.spacedBy(Dimens.spaceS),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each chip takes weight 1f, so the two split the row width evenly. A chip
                    // counts as selected when the stored string equals its value.
                    VisibilityChip(
                        "公开",
                        visibility == "all",
                        { visibility = "all" },
                        modifier = Modifier.weight(1f),
                    )
                    VisibilityChip(
                        "仅好友",
                        visibility == "friends",
                        { visibility = "friends" },
                        modifier = Modifier.weight(1f),
                    )
                }

                // While publishing, the caller's progress text replaces the label, with a fixed
                // fallback when progressText is null.
                val buttonText = if (publishing) {
                    progressText ?: "发表中…"
                } else {
                    "发表"
                }
                // A post needs non-blank text or at least one media item, so whitespace-only text
                // with no media keeps the button disabled.
                val canPublish = !publishing && (content.isNotBlank() || media.isNotEmpty())
                // media.toList() hands the caller a copy, so later edits to the state list do not
                // change what was passed to onPublish.
                GlassPrimaryButton(
                    text = buttonText,
                    onClick = { onPublish(content.trim(), visibility, media.toList()) },
                    modifier = Modifier.fillMaxWidth().padding(top = Dimens.spaceM),
                    enabled = canPublish,
                )
            }

            // Declared after the Column inside the Box, so it draws on top of the form.
            GlassToastHost(
                state = toastState,
                modifier = Modifier.align(Alignment.TopCenter).padding(top = Dimens.spaceS),
            )
        }
    }
}

/**
 * Builds one cell per draft, then the add tiles the caller allows, and lays the cells out three
 * per row.
 */
@Composable
private fun MomentMediaGrid(
    media: List<MomentMediaDraft>,
    canAddImage: Boolean,
    canAddVideo: Boolean,
    onRemove: (MomentMediaDraft) -> Unit,
    onAddImage: () -> Unit,
    onAddVideo: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val tile = 96.dp
    // Drafts come first in list order, then AddImage, then AddVideo, so the add tiles always
    // follow the media.
    val cells = buildList<MediaCell> {
        media.forEach { add(MediaCell.Item(it)) }
        if (canAddImage) add(MediaCell.AddImage)
        if (canAddVideo) add(MediaCell.AddVideo)
    }
    Column(modifier = modifier) {
        // For example, 5 drafts plus both add tiles make 7 cells, which are split into rows of 3,
        // 3 and 1.
        cells.chunked(3).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Dimens.spaceXS),
                verticalAlignment = Alignment.Top,
            ) {
                // Weight decides each tile's width within the row, and the 96dp size sets its
                // height.
                row.forEach { cell ->
                    Box(modifier = Modifier.size(tile).weight(1f)) {
                        when (cell) {
                            is MediaCell.Item -> MediaTile(cell.item, onRemove)
                            MediaCell.AddImage -> AddTile("图片", onAddImage)
                            MediaCell.AddVideo -> AddTile("视频", onAddVideo)
                        }
                    }
                }
                // Pad incomplete rows so tiles keep the same width.
                repeat(3 - row.size) {
                    // In the 7-cell example, the last row gets two empty boxes of the same weight,
                    // so its single tile is as wide as the tiles in full rows.
                    Box(modifier = Modifier.size(tile).weight(1f))
                }
            }
            // A spacer follows every row, including the last one.
            Spacer(Modifier.height(Dimens.spaceXS))
        }
    }
}

@Composable
private fun MediaTile(item: MomentMediaDraft, onRemove: (MomentMediaDraft) -> Unit) {
    // An image draft shows its picked URI. A video draft shows its cover file instead of the video
    // itself.
    val uri = when (item) {
        is MomentMediaDraft.Image -> item.uri
        is MomentMediaDraft.Video -> Uri.fromFile(item.draft.coverFile)
    }
    // The card is clipped to its own corner radius so the cropped image does not draw past the
    // rounded corners.
    GlassCard(
        level = GlassLevel.L4_CONTROL,
        cornerRadius = Dimens.radiusControl,
        contentPadding = PaddingValues(0.dp),
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(Dimens.radiusControl)),
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            AsyncImage(
                model = uri,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                placeholder = mediaPlaceholderPainter(),
                error = mediaErrorPainter(),
                contentScale = ContentScale.Crop,
            )
            if (item is MomentMediaDraft.Video) {
                // Play triangle over the video cover.
                Canvas(modifier = Modifier.size(28.dp)) {
                    // The triangle scales with the canvas. On the 28dp canvas, r is about 10.8dp.
                    // The left edge sits 0.55r left of centre and the tip 0.9r right of it, giving
                    // a shape about 21.5dp tall and 15.6dp wide.
                    val r = size.minDimension / 2.6f
                    val cx = center.x
                    val cy = center.y
                    val path = Path().apply {
                        moveTo(cx - r * 0.55f, cy - r)
                        lineTo(cx - r * 0.55f, cy + r)
                        lineTo(cx + r * 0.9f, cy)
                        close()
                    }
                    drawPath(path, Color.White.copy(alpha = 0.92f))
                }
            }
            // A 20dp box with a 10dp corner radius forms a circular remove badge in the top-end
            // corner, and its click shows no ripple.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(20.dp)
                    .background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(10.dp))
                    .clickable(
                        indication = null,
                        interactionSource = remember { MutableInteractionSource() },
                    ) { onRemove(item) },
                contentAlignment = Alignment.Center,
            ) {
                Text(text = "×", color = Color.White, fontSize = 14.sp)
            }
        }
    }
}

/**
 * The whole card is the click target, with the ripple turned off.
 */
@Composable
private fun AddTile(label: String, onClick: () -> Unit) {
    GlassCard(
        level = GlassLevel.L3_CARD,
        cornerRadius = Dimens.radiusControl,
        contentPadding = PaddingValues(0.dp),
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(Dimens.radiusControl))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) { onClick() },
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(text = "+", color = textSecondaryColor(), fontSize = 24.sp)
                Text(text = label, color = textSecondaryColor(), fontSize = 11.sp)
            }
        }
    }
}

/**
 * Selection changes only the text color and font weight. The card itself is drawn the same way
 * whether or not the chip is selected.
 */
@Composable
private fun VisibilityChip(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    GlassCard(
        level = GlassLevel.L3_CARD,
        cornerRadius = Dimens.radiusControl,
        sizeToContent = true,
        onClick = onClick,
        contentPadding = PaddingValues(vertical = Dimens.spaceS),
        modifier = modifier,
    ) {
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Text(
                label,
                color = if (selected) textPrimaryColor() else textSecondaryColor(),
                fontSize = 14.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            )
        }
    }
}

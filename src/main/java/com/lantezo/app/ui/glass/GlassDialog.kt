/*
 * Shows a centered modal confirm-or-choose dialog in Compose, with light or dark colors picked
 * from LocalGlassIsDark. GlassDialog opens a Dialog window and fills it with a dimmed scrim.
 * Inside the scrim sits a card column: a fixed title, an optional scrollable body, and a fixed
 * button row. dialogSurfaceColors supplies the palette to the card text and to
 * DialogSecondaryButton, while the confirm action goes through GlassPrimaryButton. The dialog can
 * be dismissed by the back key, by a tap outside the card, or by the cancel button when onCancel
 * is absent.
 */
package com.lantezo.app.ui.glass

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.lantezo.app.ui.theme.Dimens
import com.lantezo.app.ui.theme.GlassTokens
import com.lantezo.app.ui.theme.LocalGlassIsDark

/** 弹窗宽度占屏宽比例。 */
private const val DIALOG_WIDTH_FRACTION = 0.8f

/**
 * 液态玻璃居中确认/选择对话框。
 *
 * **按钮布局**：水平 [androidx.compose.foundation.layout.Row] + 均分列宽
 * （`weight(1f)`），取消按钮在前、确认按钮在后。
 *
 * **可滚动区**：可变内容（正文 / 自定义 [content]）放入 [androidx.compose.foundation.ScrollState]，
 * 卡片高度上限约为整屏高的 **82%**，超出时纵向滚动；标题与底部按钮栏保持固定可见。
 */
@Composable
fun GlassDialog(
    onDismiss: () -> Unit,
    title: String,
    message: String? = null,
    confirmText: String,
    onConfirm: () -> Unit,
    cancelText: String? = null,
    onCancel: (() -> Unit)? = null,
    content: (@Composable () -> Unit)? = null,
) {
    // The same isDark flag drives both the card palette and the scrim token, so the two always
    // switch theme together.
    val isDark = LocalGlassIsDark.current
    val colors = dialogSurfaceColors(isDark)
    val scrimInteractionSource = remember { MutableInteractionSource() }
    // screenHeightDp is already in dp, so the product is converted straight to Dp; for example, an
    // 800dp-tall screen gives a 656dp cap on the card.
    val maxCardHeight = (LocalConfiguration.current.screenHeightDp * 0.82f).dp
    // A single scroll state serves both branches, since only one of content or message is ever
    // composed.
    val contentScroll = rememberScrollState()

    // With usePlatformDefaultWidth off, the window no longer imposes its own width, so the scrim
    // can cover the whole screen and the card's width comes only from DIALOG_WIDTH_FRACTION.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            dismissOnClickOutside = true,
            dismissOnBackPress = true,
        ),
    ) {
        // Taps on the dimmed area call onDismiss without a ripple, because indication is null.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(GlassTokens.scrim(isDark))
                .clickable(
                    interactionSource = scrimInteractionSource,
                    indication = null,
                    onClick = onDismiss,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The card's clickable has an empty onClick so that taps on the card are consumed here
            // and never reach the scrim's clickable, which would dismiss the dialog. Because
            // padding comes after clickable in the chain, the padded area swallows taps too.
            val cardInteractionSource = remember { MutableInteractionSource() }
            // clip comes before background so the fill follows the rounded corners; on a
            // 400dp-wide screen the card is 320dp wide.
            Column(
                modifier = Modifier
                    .fillMaxWidth(DIALOG_WIDTH_FRACTION)
                    .heightIn(max = maxCardHeight)
                    .clip(RoundedCornerShape(Dimens.radiusDialog))
                    .background(colors.surface)
                    .clickable(
                        interactionSource = cardInteractionSource,
                        indication = null,
                        onClick = {},
                    )
                    .padding(
                        start = Dimens.spaceXXL,
                        end = Dimens.spaceXXL,
                        top = Dimens.spaceHuge,
                        bottom = Dimens.spaceHuge,
                    ),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                // The title sits outside the scroll area, so it stays visible however long the
                // body is.
                Text(
                    text = title,
                    modifier = Modifier.fillMaxWidth(),
                    color = colors.onSurface,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                if (content != null) {
                    // Custom content takes precedence over message; when both are given, message is
                    // never shown. weight(1f, fill = false) lets this area shrink so the title and
                    // button row stay visible, but keeps it from stretching to fill the card when
                    // the content is short.
                    Box(
                        modifier = Modifier
                            .padding(top = Dimens.spaceM)
                            .weight(1f, fill = false)
                            .verticalScroll(contentScroll),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        content()
                    }
                } else if (!message.isNullOrBlank()) {
                    // This branch runs only for a non-null, non-blank message; for a blank message
                    // no body is composed and the button row follows the title directly.
                    Text(
                        text = message,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = Dimens.spaceM)
                            .weight(1f, fill = false)
                            .verticalScroll(contentScroll),
                        color = colors.onSurfaceVariant,
                        fontSize = 15.sp,
                        textAlign = TextAlign.Center,
                    )
                }
                // Both button slots get weight 1f, so with two buttons each takes half the width
                // minus the spaceM gap.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = Dimens.spaceHuge),
                    horizontalArrangement = Arrangement.spacedBy(Dimens.spaceM),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Without cancelText only the confirm button is shown, and its weight alone
                    // makes it span the full row. onCancel falls back to onDismiss when
                    // null.
                    if (cancelText != null) {
                        // The Box provides the weighted slot, and the button fills it through its
                        // own fillMaxWidth.
                        Box(
                            modifier = Modifier.weight(1f),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            DialogSecondaryButton(
                                text = cancelText,
                                colors = colors,
                                onClick = onCancel ?: onDismiss,
                            )
                        }
                    }
                    // The confirm button is always composed, whether or not a cancel button is
                    // present.
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The height is passed explicitly as Dimens.buttonHeight, the same height
                        // DialogSecondaryButton uses, so the two buttons line up.
                        GlassPrimaryButton(
                            text = confirmText,
                            onClick = onConfirm,
                            height = Dimens.buttonHeight,
                        )
                    }
                }
            }
        }
    }
}

private data class GlassDialogColors(
    val surface: Color,
    val onSurface: Color,
    val onSurfaceVariant: Color,
)

/** 浅色 / 暗色对话框配色。 */
private fun dialogSurfaceColors(isDark: Boolean): DialogColors = if (isDark) {
    /**
     * In the dark palette, light text sits on a dark surface; onSurfaceVariant is used only for
     * the message body.
     */
    DialogColors(
        surface = Color(0xFF1E1E22),
        onSurface = Color(0xFFF4F4F7),
        onSurfaceVariant = Color(0xFFB8B8C0),
    )
} else {
    // The light palette inverts the dark one, with dark text on a light surface, and keeps the
    // same three roles.
    DialogColors(
        surface = Color(0xFFF7F7FA),
        onSurface = Color(0xFF1A1A1E),
        onSurfaceVariant = Color(0xFF5C5C66),
    )
}

/** 对话框次要按钮（取消）：灰底胶囊按钮。 */
@Composable
private fun DialogSecondaryButton(
    text: String,
    colors: DialogColors,
    onClick: () -> Unit,
) {
    // The interaction source is remembered so that it survives recomposition; with indication
    // null, a press gives no visual feedback.
    val interactionSource = remember { MutableInteractionSource() }
    // The fill is onSurface at 10% alpha, so the grey tint follows the theme: darkish on the light
    // card and lightish on the dark card.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(Dimens.buttonHeight)
            .clip(RoundedCornerShape(Dimens.radiusCapsule))
            .background(colors.onSurface.copy(alpha = 0.1f))
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The label is centered by the Box's contentAlignment rather than by filling the width.
        Text(
            text = text,
            color = colors.onSurface,
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/*
 * Shows a one-card status banner for a list of upload tasks by picking a single task and deriving
 * its title colour, title text and subtitle from its running, failed and done flags. While that
 * task runs, the card shows a progress bar; otherwise it shows a close label that reports the
 * task's id through onDismiss.
 */
package com.lantezo.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lantezo.app.core.upload.UploadTask
import com.lantezo.app.ui.glass.GlassCard
import com.lantezo.app.ui.glass.GlassLevel
import com.lantezo.app.ui.theme.Dimens
import com.lantezo.app.ui.theme.accentPink
import com.lantezo.app.ui.theme.textPrimaryColor
import com.lantezo.app.ui.theme.textSecondaryColor

@Composable
fun UploadBanner(
    tasks: List<UploadTask>,
    onDismiss: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Show the running task first, then a failed one, then a finished one; nothing if none of them
    val visible = tasks.firstOrNull { it.running } ?: tasks.firstOrNull { it.failed } ?: tasks.firstOrNull { it.done } ?: return
    // Failed is checked before done, so a task with both flags set is coloured as a failure.
    val color = when {
        visible.failed -> accentPink
        visible.done -> textSecondaryColor()
        else -> textPrimaryColor()
    }
    // Uses the same flag order as the colour, so title and colour always agree; a running task's
    // title includes its current stage.
    val title = when {
        visible.failed -> "${visible.title}发送失败"
        visible.done -> "${visible.title}已发送"
        else -> "${visible.title}：${visible.stage}"
    }
    // An error message takes precedence over the percentage, and only running tasks show a
    // percentage. For example, a running task at 40 with no error shows "40%", while a finished
    // task without an error has no subtitle line.
    val subtitle = visible.error ?: if (visible.running) "${visible.percent}%" else null
    GlassCard(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = Dimens.spaceM, vertical = Dimens.spaceXS),
        level = GlassLevel.L2_CONTAINER,
        cornerRadius = Dimens.radiusControl,
        contentPadding = PaddingValues(horizontal = Dimens.spaceM, vertical = Dimens.spaceS),
        sizeToContent = true
    ) {
        Column(Modifier.fillMaxWidth()) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                Text(title, color = color, fontSize = 13.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                // Running tasks get no close control, so they cannot be dismissed from this banner
                // until they stop running.
                if (!visible.running) {
                    Text(
                        "关闭",
                        color = textSecondaryColor(),
                        fontSize = 12.sp,
                        modifier = Modifier
                            .clickable(remember { MutableInteractionSource() }, null) { onDismiss(visible.id) }
                            .padding(start = Dimens.spaceS)
                    )
                }
            }
            // This line is omitted entirely when the subtitle is null.
            subtitle?.let {
                Text(it, color = textSecondaryColor(), fontSize = 11.sp, modifier = Modifier.padding(top = Dimens.spaceXXS))
            }
            if (visible.running) {
                // The percent is scaled to the indicator's 0 to 1 range, so 40 becomes 0.4.
                LinearProgressIndicator(
                    progress = { visible.percent / 100f },
                    modifier = Modifier
                        .padding(top = Dimens.spaceS)
                        .fillMaxWidth()
                        .height(3.dp)
                )
            }
        }
    }
}

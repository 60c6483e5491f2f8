package com.lantezo.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.lantezo.app.ui.theme.Dimens
import com.lantezo.app.ui.theme.textPrimaryColor
import com.lantezo.app.ui.theme.textSecondaryColor

/**
 * A flat, clickable row for conversation lists and contact lists: avatar on
 * the left, a title/subtitle block in the middle, and an optional [trailing]
 * slot (timestamp, badge dot) pinned to the far right.
 *
 * @param title        The first line (contact display name / chat title).
 * @param subtitle     An optional short second line (preview text, a
 *                     contact's @username, etc.); omitted when null or blank.
 * @param avatarKey    Identity key passed to [AppAvatar].
 * @param onClick      Invoked when the row is tapped.
 * @param trailing     Optional slot rendered on the far right of the row
 *                     (e.g. a timestamp + unread badge); null omits it.
 * @param modifier     Applied to the row surface.
 * @param avatarSize   Avatar diameter. Defaults to [Dimens.AvatarContact].
 * @param showOnlineDot Passed through to [AppAvatar]'s online indicator;
 *                     defaults off.
 * @param isOnline     Only meaningful when [showOnlineDot] is true.
 */
@Composable
fun UserRow(
    title: String,
    subtitle: String? = null,
    avatarKey: String? = null,
    onClick: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
    avatarSize: Dp = Dimens.AvatarContact,
    showOnlineDot: Boolean = false,
    isOnline: Boolean = false,
) {
    // The indent is derived from the avatar actually rendered, so a
    // non-default avatarSize still lines up with the row's content.
    val dividerIndent = Dimens.spaceM + avatarSize + Dimens.spaceM

    FlatListRow(
        onClick = onClick,
        modifier = modifier,
        dividerStartInset = dividerIndent,
    ) {
        // The title doubles as the avatar's name, so the avatar and the first line always
        // show the same name.
        AppAvatar(
            avatarKey = avatarKey,
            name = title,
            size = avatarSize,
            showOnlineDot = showOnlineDot,
            isOnline = isOnline,
        )

        // weight(1f) gives the text block whatever width is left after the avatar and trailing
        // slot, so long text is ellipsized rather than pushing the trailing content off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            // One line with an ellipsis keeps every row the same height whatever the title length.
            Text(
                text = title,
                color = textPrimaryColor(),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Null, empty and whitespace-only subtitles are all skipped, so the row never shows an
            // empty second line with its top padding; the title alone is then centred vertically.
            if (!subtitle.isNullOrBlank()) {
                Text(
                    text = subtitle,
                    modifier = Modifier.padding(top = Dimens.spaceXXS),
                    color = textSecondaryColor(),
                    fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }

        // The wrapper and its start padding exist only with a trailing slot, so no gap is reserved
        // when it is null.
        if (trailing != null) {
            Box(
                modifier = Modifier.padding(start = Dimens.spaceS),
                contentAlignment = Alignment.CenterEnd,
            ) {
                trailing()
            }
        }
    }
}

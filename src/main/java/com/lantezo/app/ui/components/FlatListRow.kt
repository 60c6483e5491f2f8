/*
 * Draws a flat full-width list row: the content sits in a padded Row with spaced, vertically
 * centred children, and a thin translucent divider runs beneath it, both inside one Column. Click
 * handling is attached to the outer Column, so the divider strip is also part of the touch target.
 */
package com.lantezo.app.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lantezo.app.ui.theme.Dimens
import com.lantezo.app.ui.theme.textSecondaryColor

/**
 * A flat (non-glass) list row: [content] in a [Row] with [horizontalPadding] on both sides, and a
 * hairline divider along the bottom that starts [dividerStartInset] from the start edge. The row is
 * clickable when [onClick] or [onLongClick] is given.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun FlatListRow(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    dividerStartInset: Dp = 0.dp,
    horizontalPadding: Dp = Dimens.spaceM,
    content: @Composable RowScope.() -> Unit,
) {
    // combinedClickable is added only when at least one handler exists; with only onLongClick set,
    // a tap still hits the click target but invokes nothing.
    val clickable = if (onClick != null || onLongClick != null) {
        Modifier.combinedClickable(onLongClick = onLongClick) { onClick?.invoke() }
    } else {
        Modifier
    }
    Column(modifier = modifier.fillMaxWidth().then(clickable)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = horizontalPadding, vertical = Dimens.spaceM),
            horizontalArrangement = Arrangement.spacedBy(Dimens.spaceM),
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
        // The divider uses the secondary text colour at 12% alpha, and dividerStartInset moves
        // only its start edge, leaving the row content padding unchanged.
        HorizontalDivider(
            modifier = Modifier.padding(start = dividerStartInset),
            thickness = Dimens.BorderThin,
            color = textSecondaryColor().copy(alpha = 0.12f),
        )
    }
}

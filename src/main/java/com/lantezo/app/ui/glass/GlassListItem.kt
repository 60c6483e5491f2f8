/*
 * Wraps a three-part row in a clickable L3 glass card that sizes to its content: a leading slot, a
 * weighted text column, then a trailing slot, evenly spaced and vertically centred.
 */
package com.lantezo.app.ui.glass

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.lantezo.app.ui.theme.Dimens

/**
 * Clickable L3 glass row: [leading] (e.g. an avatar), a text column holding [content] that takes
 * the remaining width, then [trailing] (e.g. a selection mark).
 */
@Composable
fun GlassListItem(
    onClick: () -> Unit,
    leading: @Composable () -> Unit,
    trailing: @Composable () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    GlassCard(
        modifier = Modifier.fillMaxWidth(),
        level = GlassLevel.L3_CARD,
        cornerRadius = Dimens.radiusControl,
        onClick = onClick,
        contentPadding = PaddingValues(horizontal = Dimens.spaceM, vertical = Dimens.spaceS),
        sizeToContent = true,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Dimens.spaceM),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            leading()
            // weight(1f) gives the column whatever width the two slots leave; the unweighted slots
            // are measured first, so trailing keeps its size and sits at the end edge while long
            // content is narrowed.
            Column(modifier = Modifier.weight(1f), content = content)
            trailing()
        }
    }
}

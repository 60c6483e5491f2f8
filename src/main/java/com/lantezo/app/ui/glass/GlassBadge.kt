/*
 * Draws an unread count as a capsule: a Box at least 18dp in each dimension, clipped to capsule
 * corners, filled with statusError and padded horizontally, with the count centred in small
 * semibold white text.
 */
package com.lantezo.app.ui.glass

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lantezo.app.ui.theme.Dimens
import com.lantezo.app.ui.theme.statusError

/**
 * Unread-count capsule: white count on the error colour, at least as wide as it is tall.
 */
@Composable
fun GlassBadge(unread: Int) {
    Box(
        modifier = Modifier
            .defaultMinSize(minWidth = 18.dp, minHeight = 18.dp)
            .clip(RoundedCornerShape(Dimens.radiusCapsule))
            .background(statusError)
            .padding(horizontal = Dimens.spaceXS),
        contentAlignment = Alignment.Center,
    ) {
        // The number is shown as-is with no cap, so large counts widen the capsule beyond its 18dp
        // minimum.
        Text(text = unread.toString(), color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
}

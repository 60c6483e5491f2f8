/*
 * Draws a circular user avatar: a remote image when an avatar key resolves to a URL, otherwise a
 * gradient disc showing the name's first letter, plus an optional status dot in the bottom-end
 * corner. The gradient and letter are derived from the name and remembered per name. The URL is
 * resolved once per key through the shared HTTP client, and any failure falls back to the gradient
 * disc.
 */
package com.lantezo.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.lantezo.app.core.di.AppContainer
import com.lantezo.app.ui.theme.Dimens
import com.lantezo.app.ui.theme.accentCyan
import com.lantezo.app.ui.theme.accentPink
import com.lantezo.app.ui.theme.brandBlue
import com.lantezo.app.ui.theme.brandPurple
import com.lantezo.app.ui.theme.statusOnline

/**
 * Scales the letter's font to the avatar size, so a 40 dp avatar gets a 16 sp letter.
 */
private const val INITIAL_FONT_RATIO = 0.4f

/**
 * Colour pairs chosen by the name's hash, so a given name keeps the same gradient across
 * recompositions.
 */
private val GRADIENT_PAIRS = listOf(
    brandBlue to brandPurple,
    brandPurple to accentPink,
    accentCyan to brandBlue,
    accentPink to accentCyan,
)

@Composable
fun AppAvatar(
    avatarKey: String?,
    name: String,
    size: Dp,
    modifier: Modifier = Modifier,
    showOnlineDot: Boolean = false,
    isOnline: Boolean = false,
) {
    val gradient = remember(name) { gradientFor(name) }
    val initial = remember(name) { firstCharOf(name) }
    // A null or blank key, or a key whose URL lookup throws, gives null and routes rendering to
    // the letter fallback.
    val avatarUrl = remember(avatarKey) {
        avatarKey?.takeIf { it.isNotBlank() }?.let { key ->
            runCatching { AppContainer.httpClient.fileUrl(key) }.getOrNull()
        }
    }

    // Content sits at TopStart, while the status dot overrides this with its own BottomEnd
    // alignment.
    Box(modifier = modifier.size(size), contentAlignment = Alignment.TopStart) {
        if (avatarUrl != null) {
            AsyncImage(
                model = avatarUrl,
                contentDescription = null,
                modifier = Modifier
                    .size(size)
                    .clip(CircleShape)
                    .border(Dimens.avatarBorder, Color.White, CircleShape),
                placeholder = mediaPlaceholderPainter(),
                error = mediaErrorPainter(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Box(
                modifier = Modifier
                    .size(size)
                    .clip(CircleShape)
                    .background(Brush.linearGradient(listOf(gradient.first, gradient.second)))
                    .border(Dimens.avatarBorder, Color.White, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = initial,
                    color = Color.White,
                    fontSize = (size.value * INITIAL_FONT_RATIO).sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        // When the dot is shown but the user is offline, it has a transparent fill and only the
        // white ring is visible.
        if (showOnlineDot) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(Dimens.onlineDotSize)
                    .clip(CircleShape)
                    .background(if (isOnline) statusOnline else Color.Transparent)
                    .border(Dimens.avatarBorder, Color.White, CircleShape),
            )
        }
    }
}

/**
 * With four pairs, a hash of -5 gives -5 % 4 = -1, then (-1 + 4) % 4 = 3, which selects the last
 * pair.
 */
private fun gradientFor(nickname: String): Pair<Color, Color> {
    // Keeps the index non-negative for negative hash codes
    val idx = (nickname.hashCode() % GRADIENT_PAIRS.size + GRADIENT_PAIRS.size) % GRADIENT_PAIRS.size
    return GRADIENT_PAIRS[idx]
}

/**
 * Empty or whitespace-only names show "?", while " alice" is trimmed and gives "A".
 */
private fun firstCharOf(nickname: String): String {
    val trimmed = nickname.trim()
    if (trimmed.isEmpty()) return "?"
    return trimmed.first().toString().uppercase()
}

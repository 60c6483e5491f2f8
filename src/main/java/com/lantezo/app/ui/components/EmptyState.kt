/*
 * Renders a centered placeholder card with a title, a description and an optional action button.
 * The outer Box fills the space it is given and centers one glass card that shrinks to its text.
 * Inside the card, a column stacks the title, description and button, each centered horizontally.
 */
package com.lantezo.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

import com.lantezo.app.ui.glass.GlassCard
import com.lantezo.app.ui.glass.GlassLevel
import com.lantezo.app.ui.glass.GlassSecondaryButton
import com.lantezo.app.ui.theme.Dimens
import com.lantezo.app.ui.theme.textPrimaryColor
import com.lantezo.app.ui.theme.textSecondaryColor

/**
 * Only the outer Box receives the caller's modifier. A blank label hides the button, so actionText
 * = "  " with a non-null onAction still shows only the two texts.
 */
@Composable
fun EmptyState(
    title: String,
    description: String,
    actionText: String? = null,
    onAction: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // fillMaxSize comes after the caller's modifier, so the card is centered within whatever
    // bounds the caller set, inset by spaceHuge on every side.
    Box(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = Dimens.spaceHuge, vertical = Dimens.spaceHuge),
        contentAlignment = Alignment.Center
    ) {
        // sizeToContent keeps the card only as large as its text and button, so it does not
        // stretch across the centered Box.
        GlassCard(
            level = GlassLevel.L3_CARD,
            contentPadding = PaddingValues(
                horizontal = Dimens.spaceXXL,
                vertical = Dimens.spaceHuge
            ),
            sizeToContent = true
        ) {
            Column(
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = title,
                    color = textPrimaryColor(),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center
                )
                // The top padding keeps the description spaceS below the title.
                Text(
                    text = description,
                    modifier = Modifier.padding(top = Dimens.spaceS),
                    color = textSecondaryColor(),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center
                )
                // The action button is shown only when there is both a label and a handler
                if (!actionText.isNullOrBlank() && onAction != null) {
                    // Inside this branch Kotlin smart-casts actionText to non-null through the
                    // isNullOrBlank contract, which lets it pass to the button's text. The
                    // wrapping Box adds spaceXL of space above the button.
                    Box(
                        modifier = Modifier.padding(top = Dimens.spaceXL),
                        contentAlignment = Alignment.TopStart
                    ) {
                        GlassSecondaryButton(
                            text = actionText,
                            onClick = onAction
                        )
                    }
                }
            }
        }
    }
}

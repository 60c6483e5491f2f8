/*
 * Renders a text input inside a glass card whose height, corner radius, blur and edge highlight
 * animate between two token-defined states, depending on whether the inner BasicTextField has
 * focus. The field's onFocusChanged callback writes the remembered focused flag, which retargets
 * four animations. Their current values size and shape the GlassCard, the content row and a
 * highlight overlay stacked above the card. An error line can appear below the card, and
 * focusedControlSpec supplies the overlay's brightened border style.
 */
package com.lantezo.app.ui.glass

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lantezo.app.ui.theme.Dimens
import com.lantezo.app.ui.theme.GlassTokens
import com.lantezo.app.ui.theme.Motion
import com.lantezo.app.ui.theme.statusError
import com.lantezo.app.ui.theme.textPlaceholderColor
import com.lantezo.app.ui.theme.textPrimaryColor

/**
 * Glass-styled text input built on [BasicTextField]. While focused the field grows taller,
 * tightens its corner radius, blurs more strongly and gains a brighter edge highlight.
 */
@Composable
fun GlassTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    isError: Boolean = false,
    errorText: String? = null,
    isPassword: Boolean = false,
    enabled: Boolean = true,
    singleLine: Boolean = true,
    maxLines: Int = 1,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    textStyle: TextStyle = TextStyle.Default,
    heightOverride: Dp? = null,
) {
    // Remembered so focus survives recomposition; only the BasicTextField's onFocusChanged writes
    // it, and every animation below reads it.
    var focused by remember { mutableStateOf(false) }
    // The duration follows the direction of change, so gaining focus uses the focus timing and
    // losing it uses the unfocus timing; a change mid-animation retargets from the current value.
    val animMs = if (focused) Motion.A3_FOCUS_MS else Motion.A3_UNFOCUS_MS

    // When heightOverride is set, it is the target in both states, so the height no longer
    // animates with focus.
    val height by animateDpAsState(
        targetValue = heightOverride ?: if (focused) Motion.A3_HEIGHT_TO_DP.dp else Motion.A3_HEIGHT_FROM_DP.dp,
        animationSpec = tween(animMs), label = "a3Height",
    )
    val corner by animateDpAsState(
        targetValue = if (focused) Motion.A3_RADIUS_TO_DP.dp else Motion.A3_RADIUS_FROM_DP.dp,
        animationSpec = tween(animMs), label = "a3Corner",
    )
    val blur by animateDpAsState(
        targetValue = if (focused) Motion.A3_BLUR_TO_DP.dp else Motion.A3_BLUR_FROM_DP.dp,
        animationSpec = tween(animMs), label = "a3Blur",
    )
    // Animates from 0 to 0.34 added border alpha; the overlay below exists only while this is
    // above zero, so it fades out on blur and is removed once it reaches 0.
    val borderBoost by animateFloatAsState(
        targetValue = if (focused) 0.34f else 0f,
        animationSpec = tween(animMs), label = "a3Border",
    )

    val textColor = textPrimaryColor()
    val placeholderColor = textPlaceholderColor()
    // Floor for every height below: the animated height never drops under the override or the
    // default input height, only grows above it.
    val outerHeight = heightOverride ?: Dimens.inputHeight

    Column(modifier = modifier.fillMaxWidth()) {
        Box(modifier = Modifier.fillMaxWidth()) {
            // The card, the row and the overlay all use height.coerceAtLeast(outerHeight), so they
            // stay the same size as the height animates.
            GlassCard(
                level = GlassLevel.L4_CONTROL,
                blur = blur,
                cornerRadius = corner,
                enabled = enabled,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(height.coerceAtLeast(outerHeight)),
            ) {
                // The row takes the same height as the card so that CenterVertically centres the
                // icons and the text within the full animated height.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(height.coerceAtLeast(outerHeight))
                        .padding(horizontal = Dimens.spaceXL),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Dimens.spaceS),
                ) {
                    if (leadingIcon != null) {
                        // A fixed-size slot keeps icon spacing the same whatever the icon
                        // composable draws.
                        Box(modifier = Modifier.size(Dimens.iconSize), contentAlignment = Alignment.Center) {
                            leadingIcon()
                        }
                    }
                    // Weight 1f gives the text field all the width left after the optional icons
                    // and the spacedBy gaps.
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        // The caller's colour is always replaced by the theme text colour; the
                        // font size falls back to 16sp only when the caller left it unspecified.
                        val finalStyle = textStyle.copy(color = textColor, fontSize = if (textStyle.fontSize == TextUnit.Unspecified) 16.sp else textStyle.fontSize)
                        // PasswordVisualTransformation changes only what is drawn, so
                        // onValueChange still receives the raw typed text.
                        BasicTextField(
                            value = value,
                            onValueChange = onValueChange,
                            modifier = Modifier
                                .fillMaxWidth()
                                .onFocusChanged { focused = it.isFocused },
                            enabled = enabled,
                            readOnly = false,
                            textStyle = finalStyle,
                            keyboardOptions = keyboardOptions,
                            keyboardActions = keyboardActions,
                            singleLine = singleLine,
                            maxLines = if (singleLine) 1 else maxLines,
                            visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
                            cursorBrush = SolidColor(if (isError) statusError else textColor),
                            decorationBox = { inner ->
                                if (value.isEmpty() && placeholder.isNotEmpty()) {
                                    // Drawn before inner(), so the cursor is painted over it; it
                                    // uses a fixed 16sp rather than the caller's font size.
                                    Text(placeholder, color = placeholderColor, fontSize = 16.sp)
                                }
                                inner()
                            },
                        )
                    }
                    // Same fixed slot as the leading icon, placed after the weighted text box so
                    // it sits at the end of the row.
                    if (trailingIcon != null) {
                        Box(modifier = Modifier.size(Dimens.iconSize), contentAlignment = Alignment.Center) {
                            trailingIcon()
                        }
                    }
                }
            }
            // Edge highlight overlay so the focused input reads as distinctly lighter than its
            // neighbours.
            if (borderBoost > 0f) {
                // A sibling of the card inside the outer Box, so it is drawn on top of it with the
                // same height and corner radius, and its edges line up with the card's.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(height.coerceAtLeast(outerHeight))
                        .glassEdgeDecor(
                            spec = focusedControlSpec(borderBoost),
                            shape = RoundedCornerShape(corner),
                            pressed = false,
                        ),
                )
            }
        }
        // Shown only when both conditions hold; isError with a null or blank errorText colours the
        // cursor but adds no line.
        if (isError && !errorText.isNullOrBlank()) {
            Text(
                text = errorText,
                modifier = Modifier.padding(start = Dimens.spaceXL, top = Dimens.spaceXS, end = Dimens.spaceXL),
                color = statusError,
                fontSize = 13.sp,
            )
        }
    }
}

// Light L4 control spec with every border colour's alpha raised by [boost], clamped to 0..1.
private fun focusedControlSpec(boost: Float): GlassSpec {
    // Always built from the light L4 spec, whatever the current theme.
    val base = GlassTokens.specFor(GlassLevel.L4_CONTROL, isDark = false)
    // Each border colour keeps its RGB and gets only a higher alpha; for example, an alpha of 0.8
    // with the full boost of 0.34 gives 1.14, which is clamped to 1.0.
    val boosted = base.borderColors.map { it.copy(alpha = (it.alpha + boost).coerceIn(0f, 1f)) }
    return base.copy(borderColors = boosted)
}

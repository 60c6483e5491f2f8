/*
 * Builds the chat composer: a capsule bar whose leading button switches between typing and
 * hold-to-talk, whose middle slot holds either a text field or a press-and-hold recording area,
 * and whose trailing slot is either Send or a "+" that opens a row of media actions. The current
 * mode lives in one remembered state inside ChatInputBar, and every toggle button rewrites it.
 * Text, sending, upload progress and voice results belong to the caller and flow out through
 * callbacks. In record mode a press starts VoiceRecorder, a polling effect samples its amplitude
 * into a rolling bar waveform, and release or the maximum duration stops it and reports one
 * VoiceRecordOutcome. All icons are drawn on Canvas with coordinates given as fractions of the
 * icon size.
 */
package com.lantezo.app.ui.feature.chat

import android.Manifest
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import com.lantezo.app.R
import com.lantezo.app.ui.glass.GlassCard
import com.lantezo.app.ui.glass.GlassLevel
import com.lantezo.app.ui.glass.GlassPrimaryButton
import com.lantezo.app.ui.glass.GlassTextField
import com.lantezo.app.ui.glass.SendButtonState
import com.lantezo.app.ui.theme.Dimens
import com.lantezo.app.ui.theme.GlassTokens
import com.lantezo.app.ui.theme.LocalGlassIsDark
import com.lantezo.app.ui.theme.textPrimaryColor
import com.lantezo.app.ui.theme.textSecondaryColor
import kotlinx.coroutines.delay

/**
 * This is the floor of the bar height mapping in VoiceWaveFromAmplitude. An amplitude of 0.5 gives
 * 0.12 + 0.88 * 0.5 = 0.56 of the canvas height.
 */
private const val MIN_BAR_FRACTION = 0.12f

/**
 * This is both the number of bars drawn and the length of the amplitude history that is kept. With
 * 24 bars the waveform is 24 bar widths plus 23 gaps wide.
 */
private const val WAVE_BAR_COUNT = 24

/**
 * Chat input bar in three modes (text / voice / more-actions).
 *
 * The send button is shown only in text mode when the typed text is not
 * blank. While an upload is in flight an [UploadProgressStrip] is shown
 * above the bar and the send button is in its `LOADING` state.
 */
@Composable
internal fun ChatInputBar(
    text: String,
    onTextChange: (String) -> Unit,
    onSendText: () -> Unit,
    onSendMedia: (MoreAction) -> Unit,
    uploadPercent: Int?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onVoiceOutcome: (VoiceRecordOutcome) -> Unit = {},
) {
    // The mode is remembered only here, so the caller cannot set it. It goes back to TEXT whenever
    // the bar leaves composition.
    var mode by remember { mutableStateOf(InputMode.TEXT) }

    // TEXT mode is required so that in MORE mode the trailing slot stays the "+" that closes the
    // panel, even when text has been typed. Text of only spaces counts as blank, so it shows "+"
    // too.
    val canSendText = text.isNotBlank() && mode == InputMode.TEXT

    // The IME and navigation-bar padding lift the whole column, including the progress strip and
    // the panel, above the keyboard and the system bar.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .imePadding()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
    ) {
        when {
            // The strip appears whenever the caller passes a percentage, in any mode. A null value
            // means no upload is running.
            uploadPercent != null -> UploadProgressStrip(percent = uploadPercent)
        }
        GlassCard(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Dimens.spaceS, vertical = Dimens.spaceXS),
            level = GlassLevel.L4_CONTROL,
            cornerRadius = Dimens.radiusCapsule,
            sizeToContent = true,
        ) {
            // The leading toggle moves TEXT or MORE to RECORD, and RECORD back to TEXT. Record
            // mode never offers Send, so its trailing slot is always the "+". Tapping that "+"
            // leaves record mode and opens the panel.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(Dimens.inputHeight)
                    .padding(horizontal = Dimens.spaceXS),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Dimens.spaceXS),
            ) {
                // Mode toggle (text <-> record)
                ModeToggleButton(
                    mode = mode,
                    onToggle = { mode = if (mode == InputMode.RECORD) InputMode.TEXT else InputMode.RECORD },
                    showPlus = false,
                )

                // Main input area: hold-to-talk bar in record mode,
                // text field otherwise.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    when (mode) {
                        // HoldToTalkBar exists only in RECORD mode. Switching away disposes it,
                        // and its dispose step cancels the recorder, even in the middle of a hold.
                        InputMode.RECORD -> HoldToTalkBar(
                            enabled = enabled,
                            onOutcome = onVoiceOutcome,
                        )
                        else -> GlassTextField(
                            value = text,
                            onValueChange = onTextChange,
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = stringResource(R.string.chat_input_hint),
                            enabled = enabled,
                            singleLine = false,
                            maxLines = 4,
                            keyboardOptions = KeyboardOptions(
                                capitalization = KeyboardCapitalization.Sentences,
                                imeAction = ImeAction.Default,
                            ),
                            heightOverride = Dimens.inputHeight,
                        )
                    }
                }

                // Trailing button: "send" when there is text to send in
                // text mode, otherwise the "+" toggle for the more-actions
                // panel. While an upload is in flight the send button is
                // shown in its LOADING state.
                if (canSendText) {
                    // The upload changes only the morph state. Whether the button is enabled still
                    // comes from the caller's `enabled`.
                    val sendState = if (uploadPercent != null) SendButtonState.LOADING else SendButtonState.IDLE
                    GlassPrimaryButton(
                        text = stringResource(R.string.chat_send),
                        onClick = onSendText,
                        modifier = Modifier.width(72.dp),
                        enabled = enabled,
                        showMorphIcon = true,
                        morphState = sendState,
                        height = Dimens.inputHeight,
                    )
                } else {
                    // This branch runs for blank text in text mode and for every record or
                    // more-actions state. In MORE mode this button is the way back to TEXT.
                    ModeToggleButton(
                        mode = mode,
                        onToggle = {
                            mode = if (mode == InputMode.MORE) InputMode.TEXT else InputMode.MORE
                        },
                        showPlus = true,
                    )
                }
            }
        }

        // More-actions panel (gallery / camera / file / video).
        when (mode) {
            // Picking an action calls onSendMedia directly and leaves the mode unchanged, so the
            // panel stays open after the tap.
            InputMode.MORE -> MorePanel(onAction = onSendMedia)
            else -> Unit
        }
    }
}

/**
 * Hold-to-record bar. The label becomes a live waveform once
 * recording starts.
 */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
private fun HoldToTalkBar(
    enabled: Boolean,
    onOutcome: (VoiceRecordOutcome) -> Unit,
) {
    val context = LocalContext.current
    // A recorder is remembered per composition of this bar, so each entry into record mode creates
    // a new one.
    val recorder = remember { VoiceRecorder(context) }
    // The permission status is also used as the key of the pointer-input block below.
    val micPerm = rememberPermissionState(Manifest.permission.RECORD_AUDIO)

    // These three states are shared by beginRecording, endRecording, the polling effect and the
    // drawing code. `startTime` holds wall-clock milliseconds.
    var isRecording by remember { mutableStateOf(false) }
    var amplitude by remember { mutableStateOf(0f) }
    var startTime by remember { mutableStateOf(0L) }

    // Starts the recorder and switches the UI from the "hold to talk"
    // text to the waveform. If the recorder cannot start, the UI stays
    // idle and a Failed outcome is sent.
    fun beginRecording() {
        // A null path is treated as a failure to start. Nothing else in the UI changes, so the
        // "hold to talk" label stays.
        val path = recorder.start()
        if (path == null) {
            isRecording = false
            onOutcome(VoiceRecordOutcome.Failed)
            return
        }
        // The start time is set before `isRecording` flips, so the polling effect it triggers
        // measures elapsed time from this hold and not from the previous one.
        startTime = System.currentTimeMillis()
        amplitude = 0f
        isRecording = true
    }

    // Counterpart of `beginRecording`. A hold shorter than one second is
    // reported as TooShort and its file is discarded. When no recording is
    // running the call is a no-op.
    fun endRecording() {
        // This guard matters after the maximum-duration branch of the polling effect has already
        // stopped the recorder and reported the clip. The later finger release then returns here
        // without a second stop or a second outcome.
        if (!isRecording) return
        // Clearing the flag first changes the polling effect's key, which cancels the sampling
        // loop before the recorder is stopped.
        isRecording = false
        val elapsed = System.currentTimeMillis() - startTime
        // `keep` is false for a hold under one second. For example, an 800 ms hold calls
        // stop(keep = false).
        val file = recorder.stop(keep = elapsed >= VoiceRecord.MIN_DURATION_MS)
        val path = file?.absolutePath
        // The too-short check comes first, so a short hold reports TooShort even if stop returned
        // a file. A hold long enough with a file gives Recorded(path, elapsed), and one with a
        // null file gives Failed.
        when {
            elapsed < VoiceRecord.MIN_DURATION_MS -> onOutcome(VoiceRecordOutcome.TooShort)
            path != null -> onOutcome(VoiceRecordOutcome.Recorded(path, elapsed))
            else -> onOutcome(VoiceRecordOutcome.Failed)
        }
    }

    DisposableEffect(Unit) {
        // This releases the recorder whenever the bar is disposed, for example when the user
        // leaves record mode or the screen while still holding.
        onDispose { recorder.cancel() }
    }

    // Drive the amplitude loop ONLY while isRecording is true.
    // Capped at 60 s: the recording is then stopped and reported.
    LaunchedEffect(isRecording) {
        // The loop rereads the state on every pass. When the key changes, the effect is also
        // cancelled at its next suspension in `delay`.
        while (isRecording) {
            amplitude = recorder.currentAmplitude()
            // The limit is checked once per sample, so the stop can come up to one SAMPLE_MS after
            // the limit is reached.
            if (System.currentTimeMillis() - startTime >= VoiceRecord.MAX_DURATION_MS) {
                // Clearing the flag here makes the endRecording call on release a no-op.
                isRecording = false
                val file = recorder.stop(keep = true)
                if (file != null) {
                    // The reported duration is the limit constant, not the measured elapsed time,
                    // which can be slightly larger.
                    onOutcome(VoiceRecordOutcome.Recorded(file.absolutePath, VoiceRecord.MAX_DURATION_MS))
                } else {
                    onOutcome(VoiceRecordOutcome.Failed)
                }
                break
            }
            delay(VoiceRecord.SAMPLE_MS) // ~60 Hz meter
        }
    }

    val accent = textPrimaryColor()
    val secondary = textSecondaryColor()

    // While recording, the card's fill alpha rises to a fixed 0.24 as a visual cue. Otherwise it
    // uses the control level's default for the current theme.
    GlassCard(
        modifier = Modifier
            .fillMaxWidth()
            .height(Dimens.inputHeight),
        level = GlassLevel.L4_CONTROL,
        cornerRadius = Dimens.radiusCapsule,
        fillAlpha = if (isRecording) 0.24f else GlassTokens.fillAlphaFor(
            GlassLevel.L4_CONTROL,
            LocalGlassIsDark.current,
        ),
    ) {
        val clipModifier = Modifier
            .fillMaxWidth()
            .height(Dimens.inputHeight)
            .clip(RoundedCornerShape(Dimens.radiusCapsule))
        // When the bar is disabled, no pointer handler is attached, so presses do nothing and the
        // label stays.
        val gesturesModifier = if (enabled) {
            // Keying on the permission status restarts the gesture block after the user grants or
            // denies, so the next press reads the current grant.
            Modifier.pointerInput(micPerm.status) {
                detectTapGestures(
                    onPress = {
                        if (micPerm.status.isGranted) {
                            // The press handler suspends across the whole hold: start, wait, then
                            // stop. tryAwaitRelease's result is ignored, so a cancelled gesture
                            // still ends and reports the recording like a normal release.
                            beginRecording()
                            tryAwaitRelease()
                            endRecording()
                        } else {
                            // A press without the grant only asks for it. After granting, the user
                            // has to press again to record.
                            micPerm.launchPermissionRequest()
                        }
                    },
                )
            }
        } else {
            Modifier
        }
        Box(
            modifier = clipModifier.then(gesturesModifier),
            contentAlignment = Alignment.Center,
        ) {
            // The waveform composable, and with it its history, exists only while recording, so
            // each new recording starts with an empty waveform.
            if (isRecording) {
                // Live rolling waveform fed by the amplitude samples
                // collected in the LaunchedEffect above.
                VoiceWaveFromAmplitude(
                    amplitude = amplitude,
                    color = accent,
                )
            } else {
                Text(
                    text = stringResource(R.string.chat_hold_to_talk),
                    color = secondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

@Composable
private fun VoiceWaveFromAmplitude(amplitude: Float, color: Color) {
    // Rolling bar waveform: each new amplitude sample is appended
    // to the history, and only the last WAVE_BAR_COUNT samples are
    // kept, so the oldest bar drops off the left.
    val history = remember { mutableStateOf<List<Float>>(emptyList()) }
    // The effect is keyed on the value, so it runs only when the amplitude changes. Two equal
    // samples in a row add a single bar, not two.
    LaunchedEffect(amplitude) {
        // takeLast keeps the list at no more than WAVE_BAR_COUNT entries, so each new sample
        // pushes the oldest one out.
        history.value = (history.value + amplitude).takeLast(WAVE_BAR_COUNT)
    }
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(Dimens.iconSize)
            .padding(horizontal = Dimens.spaceM),
    ) {
        val barWidth = Dimens.WaveBarWidth.toPx()
        val gap = Dimens.WaveBarGap.toPx()
        val totalWidth = barWidth * WAVE_BAR_COUNT + gap * (WAVE_BAR_COUNT - 1)
        // This centres the bar group horizontally. If the canvas is narrower than totalWidth,
        // startX is negative and the bars extend past both edges.
        val startX = (size.width - totalWidth) / 2f
        val radius = Dimens.WaveBarRadius.toPx()
        val centreY = size.height / 2f
        val bars = history.value
        for (i in 0 until WAVE_BAR_COUNT) {
            // Aligned to the end so the newest amplitude is on the
            // RIGHT edge. Oldest bars are on the LEFT.
            val idx = bars.size - 1 - (WAVE_BAR_COUNT - 1 - i)
            val value = if (idx in bars.indices) bars[idx] else 0f
            // Map 0..1 amplitude to a 12%..100% bar height
            // so a silent sample still draws a minimum
            // visible tick, and a loud sample fills the
            // canvas.
            val heightFraction = (MIN_BAR_FRACTION + (1f - MIN_BAR_FRACTION) * value).coerceIn(0f, 1f)
            val barHeight = size.height * heightFraction
            // Each bar is centred on centreY, so it grows up and down by the same amount.
            val left = startX + i * (barWidth + gap)
            drawRoundRect(
                color = color,
                topLeft = Offset(left, centreY - barHeight / 2f),
                size = Size(barWidth, barHeight),
                cornerRadius = CornerRadius(radius, radius),
            )
        }
    }
}

@Composable
private fun MorePanel(onAction: (MoreAction) -> Unit) {
    // The list order sets the left-to-right order of the buttons. Each string resource is used
    // both as the caption and as the content description.
    val items = listOf(
        MoreAction.GALLERY to R.string.chat_more_gallery,
        MoreAction.CAMERA to R.string.chat_more_camera,
        MoreAction.FILE to R.string.chat_more_file,
        MoreAction.VIDEO to R.string.chat_more_video,
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Dimens.spaceM, vertical = Dimens.spaceS),
        horizontalArrangement = Arrangement.spacedBy(Dimens.spaceL),
        verticalAlignment = Alignment.Top,
    ) {
        for ((action, labelRes) in items) {
            val label = stringResource(labelRes)
            MoreActionItem(
                label = label,
                action = action,
                onClick = { onAction(action) },
            )
        }
    }
}

@Composable
private fun MoreActionItem(
    label: String,
    action: MoreAction,
    onClick: () -> Unit,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        GlassCard(
            modifier = Modifier.size(Dimens.touchTarget),
            level = GlassLevel.L3_CARD,
            cornerRadius = Dimens.radiusControl,
            onClick = onClick,
        ) {
            // The icon is drawn on Canvas and has no text, so the label is attached here as the
            // content description for accessibility services.
            Box(
                modifier = Modifier
                    .size(Dimens.touchTarget)
                    .semantics { contentDescription = label },
                contentAlignment = Alignment.Center,
            ) {
                MoreActionIcon(action, textPrimaryColor())
            }
        }
        Spacer(Modifier.height(Dimens.spaceXXS))
        Text(
            text = label,
            color = textSecondaryColor(),
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
        )
    }
}

@Composable
private fun MoreActionIcon(action: MoreAction, color: Color) {
    // Every coordinate is a fraction of w and h, so the icons scale with Dimens.iconSize. Outlines
    // use a 1.8 dp stroke.
    Canvas(Modifier.size(Dimens.iconSize)) {
        val stroke = Stroke(width = 1.8f.dp.toPx())
        val w = size.width
        val h = size.height
        when (action) {
            MoreAction.GALLERY -> {
                drawRoundRect(
                    color = color,
                    topLeft = Offset(w * 0.1f, h * 0.18f),
                    size = Size(w * 0.8f, h * 0.64f),
                    cornerRadius = CornerRadius(w * 0.08f),
                    style = stroke,
                )
                // This polyline forms two peaks inside the frame, and the filled circle above them
                // sits at the top left.
                val path = Path().apply {
                    moveTo(w * 0.18f, h * 0.72f)
                    lineTo(w * 0.42f, h * 0.44f)
                    lineTo(w * 0.6f, h * 0.66f)
                    lineTo(w * 0.72f, h * 0.54f)
                    lineTo(w * 0.82f, h * 0.72f)
                }
                drawPath(path, color, style = stroke)
                drawCircle(color, radius = w * 0.06f, center = Offset(w * 0.3f, h * 0.34f))
            }
            MoreAction.CAMERA -> {
                drawRoundRect(
                    color = color,
                    topLeft = Offset(w * 0.08f, h * 0.28f),
                    size = Size(w * 0.84f, h * 0.5f),
                    cornerRadius = CornerRadius(w * 0.1f),
                    style = stroke,
                )
                drawCircle(color, radius = w * 0.16f, center = Offset(w * 0.5f, h * 0.53f), style = stroke)
                // The bump's ends sit at h * 0.28, the top edge of the body rectangle, so the
                // raised part joins the outline.
                val bump = Path().apply {
                    moveTo(w * 0.34f, h * 0.28f)
                    lineTo(w * 0.4f, h * 0.18f)
                    lineTo(w * 0.6f, h * 0.18f)
                    lineTo(w * 0.66f, h * 0.28f)
                }
                drawPath(bump, color, style = stroke)
            }
            MoreAction.FILE -> {
                // This draws a single closed outline with a tab step at the top left, and close()
                // joins the last point back to the first.
                val path = Path().apply {
                    moveTo(w * 0.12f, h * 0.3f)
                    lineTo(w * 0.42f, h * 0.3f)
                    lineTo(w * 0.5f, h * 0.4f)
                    lineTo(w * 0.88f, h * 0.4f)
                    lineTo(w * 0.88f, h * 0.78f)
                    lineTo(w * 0.12f, h * 0.78f)
                    close()
                }
                drawPath(path, color, style = stroke)
            }
            MoreAction.VIDEO -> {
                drawRoundRect(
                    color = color,
                    topLeft = Offset(w * 0.14f, h * 0.26f),
                    size = Size(w * 0.72f, h * 0.48f),
                    cornerRadius = CornerRadius(w * 0.08f),
                    style = stroke,
                )
                val tri = Path().apply {
                    moveTo(w * 0.44f, h * 0.36f)
                    lineTo(w * 0.44f, h * 0.64f)
                    lineTo(w * 0.64f, h * 0.5f)
                    close()
                }
                // No style is passed here, so the play triangle is filled, while the frame around
                // it is only stroked.
                drawPath(tri, color)
            }
        }
    }
}

@Composable
private fun UploadProgressStrip(percent: Int) {
    // Both the bar and the text use the clamped value. For example, 150 shows 100 and -5 shows 0.
    val clamped = percent.coerceIn(0, 100)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Dimens.spaceL, vertical = Dimens.spaceXXS),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.spaceS),
    ) {
        // The fraction comes from the clamped value, so 37 gives 0.37. The transparent track
        // leaves only the filled part visible.
        LinearProgressIndicator(
            progress = { clamped / 100f },
            modifier = Modifier
                .weight(1f)
                .height(4.dp)
                .clip(RoundedCornerShape(2.dp)),
            color = textPrimaryColor(),
            trackColor = Color.Transparent,
        )
        Text(
            text = stringResource(R.string.chat_upload_percent, clamped),
            color = textSecondaryColor(),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

@Composable
private fun ModeToggleButton(mode: InputMode, onToggle: () -> Unit, showPlus: Boolean) {
    val iconColor = textPrimaryColor()
    GlassCard(
        modifier = Modifier.size(Dimens.touchTarget),
        level = GlassLevel.L4_CONTROL,
        cornerRadius = Dimens.radiusControl,
        onClick = onToggle,
    ) {
        Box(
            modifier = Modifier
                .size(Dimens.touchTarget)
                .semantics {
                    // The "+" description takes priority over the mode. These descriptions are
                    // fixed strings, not resources.
                    contentDescription = when {
                        showPlus -> "more-actions"
                        mode == InputMode.RECORD -> "switch-to-keyboard"
                        else -> "switch-to-voice"
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            Canvas(Modifier.size(Dimens.iconSize)) {
                val stroke = Stroke(width = 1.8f.dp.toPx())
                val w = size.width
                val h = size.height
                when {
                    showPlus -> {
                        // `center` is the centre of the DrawScope. The circle's radius of 0.42 of
                        // the width leaves room for the stroke inside the canvas.
                        drawCircle(iconColor, radius = w * 0.42f, center = center, style = stroke)
                        drawLine(iconColor, Offset(w * 0.5f, h * 0.28f), Offset(w * 0.5f, h * 0.72f), strokeWidth = 1.8f.dp.toPx())
                        drawLine(iconColor, Offset(w * 0.28f, h * 0.5f), Offset(w * 0.72f, h * 0.5f), strokeWidth = 1.8f.dp.toPx())
                    }
                    mode == InputMode.RECORD -> {
                        drawRoundRect(
                            color = iconColor,
                            topLeft = Offset(w * 0.12f, h * 0.28f),
                            size = Size(w * 0.76f, h * 0.44f),
                            cornerRadius = CornerRadius(w * 0.08f),
                            style = stroke,
                        )
                        // Keyboard keys
                        for (i in 0 until 3) {
                            // The three key dots land at 0.24, 0.50 and 0.76 of the width.
                            val x = w * (0.24f + i * 0.26f)
                            drawCircle(iconColor, radius = w * 0.035f, center = Offset(x, h * 0.42f))
                        }
                        drawLine(iconColor, Offset(w * 0.3f, h * 0.6f), Offset(w * 0.7f, h * 0.6f), strokeWidth = 1.8f.dp.toPx())
                    }
                    else -> {
                        // Microphone
                        drawRoundRect(
                            color = iconColor,
                            topLeft = Offset(w * 0.38f, h * 0.18f),
                            size = Size(w * 0.24f, h * 0.4f),
                            cornerRadius = CornerRadius(w * 0.12f),
                            style = stroke,
                        )
                        val arc = Path().apply {
                            moveTo(w * 0.26f, h * 0.5f)
                            // The curve runs from 0.26 to 0.74 of the width at mid-height, and its
                            // two control points at 0.78 of the height bend it downward below the
                            // capsule.
                            cubicTo(w * 0.26f, h * 0.78f, w * 0.74f, h * 0.78f, w * 0.74f, h * 0.5f)
                        }
                        drawPath(arc, iconColor, style = stroke)
                        // The stem starts at 0.74 of the height, near the bottom of the arc, and
                        // drops to 0.86.
                        drawLine(iconColor, Offset(w * 0.5f, h * 0.74f), Offset(w * 0.5f, h * 0.86f), strokeWidth = 1.8f.dp.toPx())
                    }
                }
            }
        }
    }
}

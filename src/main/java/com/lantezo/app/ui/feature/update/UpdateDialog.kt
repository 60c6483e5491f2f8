/*
 * Renders an app-update prompt inside GlassDialog, showing the offered version, an optional
 * changelog, a forced-update hint and, while a download runs, a percent progress bar. The caller
 * owns all state: it passes progress and downloading flags and receives confirm and dismiss
 * callbacks, so the dialog itself holds nothing.
 */
package com.lantezo.app.ui.feature.update

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.lantezo.app.R
import com.lantezo.app.data.remote.model.AppVersionDto
import com.lantezo.app.ui.glass.GlassDialog
import com.lantezo.app.ui.theme.Dimens
import com.lantezo.app.ui.theme.textPrimaryColor
import com.lantezo.app.ui.theme.textSecondaryColor

@Composable
fun UpdateDialog(
    info: AppVersionDto,
    progress: Int,
    downloading: Boolean,
    onConfirm: () -> Unit,
    onDismiss: (() -> Unit)?,
    forceUpdate: Boolean,
) {
    // Passing null for onDismiss hides the cancel button and turns both dismiss paths into no-ops.
    // forceUpdate does not remove the cancel button on its own. onConfirm stays wired while
    // downloading; only its label changes.
    GlassDialog(
        onDismiss = { onDismiss?.invoke() },
        title = stringResource(R.string.update_title),
        confirmText = if (downloading) stringResource(R.string.update_downloading)
        else stringResource(R.string.update_now),
        onConfirm = onConfirm,
        cancelText = if (onDismiss != null) stringResource(R.string.update_later) else null,
        onCancel = { onDismiss?.invoke() },
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = stringResource(R.string.update_version_fmt, info.versionName),
                modifier = Modifier.fillMaxWidth(),
                color = textPrimaryColor(),
            )
            val changelog = info.changelog
            // A null, empty or whitespace-only changelog produces no text row.
            if (!changelog.isNullOrBlank()) {
                Text(
                    text = changelog,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = Dimens.spaceS),
                    color = textSecondaryColor(),
                )
            }
            // The hint is only text; whether the user can leave depends on onDismiss.
            if (forceUpdate) {
                Text(
                    text = stringResource(R.string.update_force_hint),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = Dimens.spaceS),
                    color = textSecondaryColor(),
                )
            }
            if (downloading) {
                // Progress is treated as an integer percent and scaled to the indicator's 0 to 1
                // range, so 45 becomes 0.45.
                LinearProgressIndicator(
                    progress = { progress / 100f },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = Dimens.spaceM),
                )
                Text(
                    text = stringResource(R.string.update_percent_fmt, progress),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = Dimens.spaceXS),
                    color = textSecondaryColor(),
                )
            }
        }
    }
}

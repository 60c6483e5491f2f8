/*
 * Shows the user's friend requests in two sections, incoming and outgoing, under a glass top bar.
 * FriendRequestScreen gets a FriendRequestViewModel, collects its state, and shows either an empty
 * placeholder or a lazy list with a header for each section that has entries. Incoming rows
 * forward accept and reject to the view model by request id, and their buttons are disabled while
 * that id is in the state's processingIds. Outgoing rows only display data. Both row kinds turn
 * the raw status string into a localized label through statusText.
 */
package com.lantezo.app.ui.feature.friend

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lantezo.app.R
import com.lantezo.app.core.util.TimeUtil
import com.lantezo.app.domain.model.FriendRequest
import com.lantezo.app.ui.components.AppAvatar
import com.lantezo.app.ui.components.EmptyState
import com.lantezo.app.ui.components.FlatListRow
import com.lantezo.app.ui.feature.common.rememberAppViewModel
import com.lantezo.app.ui.feature.moments.BackIcon
import com.lantezo.app.ui.glass.GlassBackdrop
import com.lantezo.app.ui.glass.GlassPrimaryButton
import com.lantezo.app.ui.glass.GlassSecondaryButton
import com.lantezo.app.ui.glass.GlassTopBar
import com.lantezo.app.ui.theme.Dimens
import com.lantezo.app.ui.theme.textPrimaryColor
import com.lantezo.app.ui.theme.textSecondaryColor

@Composable
fun FriendRequestScreen(
    onBack: () -> Unit,
    onOpenChat: (String, String) -> Unit
) {
    // The view model is built by the factory lambda handed to rememberAppViewModel, not
    // constructed directly in the composable body.
    val viewModel: FriendRequestViewModel = rememberAppViewModel { FriendRequestViewModel() }
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, and each
    // new state value recomposes everything that reads state below.
    val state by viewModel.state.collectAsStateWithLifecycle()

    GlassBackdrop(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            GlassTopBar(
                title = stringResource(R.string.friend_request_title),
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding(),
                navigationIcon = {
                    BackIcon(onBack = onBack)
                }
            )

            // The placeholder appears only when both lists are empty. If just one list has
            // entries, the list is shown with only that section and its header.
            if (state.incoming.isEmpty() && state.outgoing.isEmpty()) {
                EmptyState(
                    title = stringResource(R.string.friend_request_empty_title),
                    description = stringResource(R.string.friend_request_empty_desc)
                )
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = Dimens.spaceM, vertical = Dimens.spaceS),
                    verticalArrangement = Arrangement.spacedBy(Dimens.spaceXS)
                ) {
                    if (state.incoming.isNotEmpty()) {
                        // LazyColumn throws on duplicate keys, so the headers and rows use
                        // prefixed keys. A request with id 42 in both lists becomes "in_42" and
                        // "out_42" and does not collide, but ids must still be unique within each
                        // list.
                        item(key = "in_header") {
                            Text(
                                text = stringResource(R.string.friend_request_incoming),
                                color = textSecondaryColor(),
                                style = MaterialTheme.typography.labelMedium
                            )
                        }
                        items(state.incoming, key = { "in_${it.id}" }) { request ->
                            IncomingRequestRow(
                                request = request,
                                processing = request.id in state.processingIds,
                                onAccept = { viewModel.accept(request.id) },
                                onReject = { viewModel.reject(request.id) }
                            )
                        }
                    }
                    if (state.outgoing.isNotEmpty()) {
                        item(key = "out_header") {
                            Text(
                                text = stringResource(R.string.friend_request_outgoing),
                                color = textSecondaryColor(),
                                style = MaterialTheme.typography.labelMedium
                            )
                        }
                        // Outgoing rows get no callbacks, so nothing in this section can change a
                        // request.
                        items(state.outgoing, key = { "out_${it.id}" }) { request ->
                            OutgoingRequestRow(request)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one incoming request in two parts. A top line holds the avatar, the name with an optional
 * message, and a relative time. Below it are accept and reject buttons while the request is
 * pending, or a status label once it is not.
 */
@Composable
internal fun IncomingRequestRow(
    request: FriendRequest,
    processing: Boolean,
    onAccept: () -> Unit,
    onReject: () -> Unit
) {
    // Divider starts where the text begins, after the avatar
    FlatListRow(dividerStartInset = Dimens.spaceM + Dimens.AvatarContact + Dimens.spaceM) {
        // weight(1f) makes this column take all the width FlatListRow has left after its own
        // content.
        Column(modifier = Modifier.weight(1f)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Dimens.spaceM)
            ) {
                AppAvatar(
                    avatarKey = request.fromAvatarKey,
                    name = request.fromNickname,
                    size = Dimens.AvatarContact
                )
                Column(modifier = Modifier.weight(1f)) {
                    // A blank nickname, whether empty or only spaces, falls back to the sender's
                    // user id, so the row never shows an empty name.
                    Text(
                        text = request.fromNickname.ifBlank { request.fromUserId },
                        color = textPrimaryColor(),
                        style = MaterialTheme.typography.bodyLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The message line is left out entirely when blank, so rows without a message
                    // are shorter rather than showing an empty line.
                    if (request.message.isNotBlank()) {
                        Text(
                            text = request.message,
                            color = textSecondaryColor(),
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                // The timestamp keeps its natural width while the weighted column before it takes
                // the rest, so a long name is ellipsized instead of pushing the time off the row.
                Text(
                    text = TimeUtil.formatRelative(request.createdAt),
                    color = textSecondaryColor(),
                    style = MaterialTheme.typography.labelSmall
                )
            }

            // Only a pending request gets action buttons. An accepted or rejected one shows its
            // status text in their place.
            if (request.isPending) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = Dimens.spaceS),
                    horizontalArrangement = Arrangement.spacedBy(Dimens.spaceS),
                    verticalAlignment = Alignment.Top
                ) {
                    // Both buttons use weight(1f), so they split the width equally. Both are
                    // disabled by the same processing flag, so neither can be tapped again while
                    // an action for this id is running.
                    GlassPrimaryButton(
                        text = stringResource(R.string.friend_request_accept),
                        onClick = onAccept,
                        modifier = Modifier.weight(1f),
                        enabled = !processing,
                        height = Dimens.buttonHeight
                    )
                    GlassSecondaryButton(
                        text = stringResource(R.string.friend_request_reject),
                        onClick = onReject,
                        modifier = Modifier.weight(1f),
                        enabled = !processing,
                        height = Dimens.buttonHeight
                    )
                }
            } else {
                Text(
                    text = statusText(request.status),
                    modifier = Modifier.padding(top = Dimens.spaceXS),
                    color = textSecondaryColor(),
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
    }
}

@Composable
internal fun OutgoingRequestRow(request: FriendRequest) {
    // Uses the same divider inset as the incoming row, so dividers line up across both sections.
    FlatListRow(dividerStartInset = Dimens.spaceM + Dimens.AvatarContact + Dimens.spaceM) {
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Dimens.spaceM)
        ) {
            AppAvatar(
                avatarKey = request.fromAvatarKey,
                name = request.fromNickname,
                size = Dimens.AvatarContact
            )
            Column(modifier = Modifier.weight(1f)) {
                // No overflow is set here, unlike the incoming row, so an overlong name is clipped
                // at one line by the Compose default instead of ellipsized.
                Text(
                    text = request.fromNickname.ifBlank { request.fromUserId },
                    color = textPrimaryColor(),
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 1
                )
                // The waiting label appears on every outgoing row, while the trailing text shows
                // the actual status.
                Text(
                    text = stringResource(R.string.friend_request_waiting),
                    color = textSecondaryColor(),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Text(
                text = statusText(request.status),
                color = textSecondaryColor(),
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}

@Composable
private fun statusText(status: String): String {
    // Only the exact lowercase strings "accepted" and "rejected" match. Any other value, including
    // "pending", an empty string or "Accepted", falls to the pending label. The function is
    // @Composable because stringResource needs a composition.
    return when (status) {
        "accepted" -> stringResource(R.string.friend_request_status_accepted)
        "rejected" -> stringResource(R.string.friend_request_status_rejected)
        else -> stringResource(R.string.friend_request_status_pending)
    }
}

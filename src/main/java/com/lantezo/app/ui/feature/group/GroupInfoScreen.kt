/*
 * Renders the information page for one group: a header card, a member grid, a send-message action,
 * a quit action for non-owners and any error message. A per-group GroupInfoViewModel supplies the
 * group, its members, the owner flag and the error code as lifecycle-aware state. Rename, invite
 * and quit are each driven by a local boolean flag that opens a GlassDialog. Confirming a dialog
 * calls the matching view model method. A separate friends flow from AppContainer feeds the invite
 * list.
 */
package com.lantezo.app.ui.feature.group

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lantezo.app.R
import com.lantezo.app.core.common.toUserMessageRes
import com.lantezo.app.core.di.AppContainer
import com.lantezo.app.domain.model.GroupMember
import com.lantezo.app.ui.components.AppAvatar
import com.lantezo.app.ui.components.GroupMemberGrid
import com.lantezo.app.ui.components.GroupMemberUi
import com.lantezo.app.ui.feature.contact.SectionLabel
import com.lantezo.app.ui.feature.moments.BackIcon
import com.lantezo.app.ui.glass.GlassBackdrop
import com.lantezo.app.ui.glass.GlassCard
import com.lantezo.app.ui.glass.GlassDialog
import com.lantezo.app.ui.glass.GlassLevel
import com.lantezo.app.ui.glass.GlassSecondaryButton
import com.lantezo.app.ui.glass.GlassTextField
import com.lantezo.app.ui.glass.GlassTopBar
import com.lantezo.app.ui.theme.Dimens
import com.lantezo.app.ui.theme.statusError
import com.lantezo.app.ui.theme.textPrimaryColor
import com.lantezo.app.ui.theme.textSecondaryColor

/**
 * Prefixed to the group id to form the ViewModel key, so each group gets its own instance in the
 * same store; group "42" uses key "group:42".
 */
private const val GROUP_INFO_VM_KEY_PREFIX = "group:"

@Composable
fun GroupInfoScreen(
    groupId: String, onBack: () -> Unit, onOpenChat: (peerId: String, title: String) -> Unit, onOpenProfile: (String) -> Unit
) {
    // The key and the factory work together: a different groupId yields a new key, so the factory
    // runs again with that id instead of an existing instance being returned for the old group.
    val viewModel : GroupInfoViewModel =
        viewModel(
            key = GROUP_INFO_VM_KEY_PREFIX + groupId,
            factory = object : ViewModelProvider.Factory {
                // The cast is unchecked because the factory builds a GroupInfoViewModel whatever
                // modelClass is requested.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    GroupInfoViewModel(groupId = groupId) as T
            },
        )
    // state.group is nullable, so every read of it below falls back with orEmpty or passes null
    // on.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // These flags use remember, not rememberSaveable, so an open dialog and its typed text are
    // lost on configuration change.
    var showRename by remember { mutableStateOf(false) }
    // Filled with the current group name each time the rename dialog opens, so editing starts from
    // the existing name rather than leftover text.
    var renameText by remember { mutableStateOf("") }
    var showQuit by remember { mutableStateOf(false) }
    var showInvite by remember { mutableStateOf(false) }
    // remember keeps one flow instance across recompositions. The list is empty until the first
    // emission, so the invite dialog shows no rows before friends load.
    val friends by remember { AppContainer.friendRepository.observeFriends() }.collectAsStateWithLifecycle(emptyList())

    // The dialogs are declared after the Box inside the backdrop, so they draw over the page
    // content.
    GlassBackdrop(modifier = Modifier.fillMaxSize()) {
        Box(modifier = Modifier.fillMaxSize()) {
            // The whole page scrolls as one column, so a long member grid pushes the buttons and
            // error text further down.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier =
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState()),
            ) {
                GlassTopBar(
                    stringResource(R.string.group_info_title),
                    modifier = Modifier
                        .fillMaxWidth()
                        .statusBarsPadding(),
                    navigationIcon = {
                        BackIcon(onBack) },
                )

                // While the group is still null, name and announcement fall back to empty strings
                // and the avatar key stays null.
                GroupHeaderCard(
                    name = state.group?.name.orEmpty(),
                    groupId = groupId,
                    avatarKey = state.group?.avatarKey,
                    announcement = state.group?.announcement.orEmpty(),
                    selfIsOwner = state.selfIsOwner,
                    onRename = {
                        renameText = state.group?.name.orEmpty()
                        showRename = true
                    },
                )

                // The count comes from the current members list; five members format the label
                // with 5.
                SectionLabel(
                    text = stringResource(R.string.group_info_members, state.members.size),
                    modifier = Modifier.padding(horizontal = Dimens.spaceM),
                )
                // The add tile opens the invite dialog, and a member tap forwards that member's
                // userId to the profile callback.
                GroupMemberGrid(
                    members = state.members.map { it.toUi() },
                    onAddClick = { showInvite = true },
                    onMemberClick = { userId -> onOpenProfile(userId) },
                    modifier = Modifier.padding(horizontal = Dimens.spaceM),
                )

                Row(
                    horizontalArrangement = Arrangement.spacedBy(Dimens.spaceM),
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(Dimens.spaceM),
                ) {
                    // The chat peer id is the group id prefixed with "g:", so group "42" opens
                    // "g:42". The title is empty if the group has not loaded.
                    GlassSecondaryButton(
                        text = stringResource(R.string.group_info_send_message),
                        onClick = {
                            onOpenChat("g:$groupId", state.group?.name.orEmpty())
                        },
                        modifier = Modifier.weight(1f),
                        height = Dimens.buttonHeight,
                    )
                }
                // Owners get no quit button; non-owners see it on its own row under the
                // send-message row.
                if (!state.selfIsOwner) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = Dimens.spaceM),
                    ) {
                        GlassSecondaryButton(
                            text = stringResource(R.string.group_info_quit),
                            onClick = { showQuit = true },
                            modifier = Modifier.weight(1f),
                            height = Dimens.buttonHeight,
                        )
                    }
                }
                // The error code is mapped to a string resource and shown at the bottom of the
                // column, below the action buttons.
                state.errorCode?.let {
                    Text(stringResource(it.toUserMessageRes()), color = statusError, modifier = Modifier.padding(Dimens.spaceM))
                }
            }
        }

        // Confirm passes the text as currently edited to rename and closes the dialog. Cancel and
        // dismiss only close it, leaving the name unchanged.
        if (showRename) {
            GlassDialog(
                onDismiss = { showRename = false },
                title = stringResource(R.string.group_info_rename_title),
                message = stringResource(R.string.group_info_rename_desc),
                confirmText = stringResource(R.string.action_confirm),
                onConfirm = {
                    viewModel.rename(renameText)
                    showRename = false
                },
                cancelText = stringResource(R.string.action_cancel),
                onCancel = { showRename = false },
                content = { GlassTextField(renameText, onValueChange = { renameText = it }) },
            )
        }
        // The confirm button is labelled cancel and only closes the dialog; inviting happens by
        // tapping a row.
        if (showInvite) {
            // Friends not yet in the group; tapping one invites them.
            GlassDialog(
                onDismiss = { showInvite = false },
                title = stringResource(R.string.group_action_invite),
                confirmText = stringResource(R.string.action_cancel),
                onConfirm = { showInvite = false },
                content = {
                    Column {
                        // A friend is listed only if no member has the same userId. Each row shows
                        // the nickname, or the username when the nickname is blank.
                        friends.filter { f -> state.members.none { it.userId == f.id } }.forEach { f ->
                            Text(
                                f.nickname.ifBlank { f.username },
                                color = textPrimaryColor(),
                                modifier = Modifier.fillMaxWidth().clickable {
                                    // The dialog closes before the invite is issued, so only one
                                    // friend is invited per opening.
                                    showInvite = false
                                    // The callback handed to invite calls refresh, reloading group
                                    // state so the new member can appear in the grid.
                                    viewModel.invite(listOf(f.id)) { viewModel.refresh() }
                                }.padding(Dimens.spaceS),
                            )
                        }
                    }
                },
            )
        }
        // Confirm closes the dialog first, then calls quitGroup with onBack as its callback, so
        // navigation back happens only when the view model runs that callback.
        if (showQuit) {
            GlassDialog(
                onDismiss = { showQuit = false },
                title = stringResource(R.string.group_info_quit_title),
                message = stringResource(R.string.group_info_quit_desc),
                confirmText = stringResource(R.string.group_info_quit),
                onConfirm = {
                    showQuit = false
                    viewModel.quitGroup { onBack() }
                },
                cancelText = stringResource(R.string.action_cancel),
                onCancel = { showQuit = false },
            )
        }
    }
}

/**
 * Shows the avatar, name, id and optional announcement for the group. Tapping the card starts a
 * rename only for owners, because non-owners get a null onClick.
 */
@Composable
private fun GroupHeaderCard(
    name: String,
    groupId: String,
    avatarKey: String?,
    announcement: String,
    selfIsOwner: Boolean,
    onRename: () -> Unit,
) {
    GlassCard(
        modifier = Modifier
            .fillMaxWidth()
            .padding(Dimens.spaceM),
        level = GlassLevel.L2_CONTAINER,
        cornerRadius = Dimens.radiusCard,
        onClick = if (selfIsOwner) onRename else null,
        contentPadding = PaddingValues(Dimens.spaceL),
        enabled = true,
        sizeToContent = true,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.fillMaxWidth(),
        ) {
            AppAvatar(avatarKey = avatarKey, name = name, size = Dimens.avatarProfile)
            Text(
                name,
                style = MaterialTheme.typography.titleLarge,
                color = textPrimaryColor(),
                modifier = Modifier.padding(top = Dimens.spaceM),
            )
            Text(
                stringResource(R.string.group_info_id, groupId),
                style = MaterialTheme.typography.bodySmall,
                color = textSecondaryColor(),
                modifier = Modifier.padding(top = Dimens.spaceXXS),
            )
            // A blank or whitespace-only announcement hides the line entirely instead of showing
            // an empty label.
            if (announcement.isNotBlank()) {
                Text(
                    stringResource(R.string.group_info_announcement, announcement),
                    style = MaterialTheme.typography.bodyMedium,
                    color = textSecondaryColor(),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = Dimens.spaceM),
                )
            }
        }
    }
}

/**
 * Maps a domain member to the grid's UI model, carrying displayName into the nickname field.
 */
private fun GroupMember.toUi() =
    GroupMemberUi(userId = userId, nickname = displayName, avatarKey = avatarKey)

/*
 * Shows one user's profile, either the signed-in user's own page or someone else's, and turns taps
 * into calls on a ProfileViewModel created once for each user id and self flag. The view model's
 * state flow supplies the user and relation, while this screen keeps its own remembered state for
 * the edit drafts and the three dialog flags. A picked avatar image is copied into the cache
 * before being handed to the view model, and every message resource the view model emits shows up
 * as a glass toast. ProfileHeader and ProfileActions are stateless: they get values and callbacks
 * from ProfileScreen and hold nothing of their own.
 */
package com.lantezo.app.ui.feature.profile

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.lantezo.app.R
import com.lantezo.app.core.common.Constants
import com.lantezo.app.core.util.FileUtil
import com.lantezo.app.domain.model.User
import com.lantezo.app.ui.components.AppAvatar
import com.lantezo.app.ui.glass.GlassBackdrop
import com.lantezo.app.ui.glass.GlassCard
import com.lantezo.app.ui.glass.GlassDialog
import com.lantezo.app.ui.glass.GlassLevel
import com.lantezo.app.ui.glass.GlassPrimaryButton
import com.lantezo.app.ui.glass.GlassSecondaryButton
import com.lantezo.app.ui.glass.GlassTextField
import com.lantezo.app.ui.glass.GlassToastHost
import com.lantezo.app.ui.glass.GlassToastState
import com.lantezo.app.ui.glass.GlassTopBar
import com.lantezo.app.ui.theme.Dimens
import com.lantezo.app.ui.theme.textPrimaryColor
import com.lantezo.app.ui.theme.textSecondaryColor
import java.util.Locale

/** Profile / Me screen (Liquid Glass). */
@Composable
fun ProfileScreen(
    userId: String,
    isSelf: Boolean,
    onBack: () -> Unit,
    onOpenChat: (chatId: String, title: String) -> Unit,
    onLoggedOut: () -> Unit,
    onOpenSettings: () -> Unit
) {
    // The key joins the prefix, user id and self flag, for example "profile:42:true", so each
    // combination gets its own ViewModel in the store. The factory runs only when no instance
    // exists yet for that key. Without the key, a second profile opened under the same owner would
    // reuse the first one's instance.
    val vm = viewModel<ProfileViewModel>(
        key = PROFILE_VM_KEY_PREFIX + userId + ":" + isSelf,
        factory = viewModelFactory { initializer { ProfileViewModel(userId = userId, isSelf = isSelf) } }
    )
    // Collecting with the lifecycle pauses collection while the lifecycle is below STARTED, and
    // the last value stays in place for recomposition.
    val state by vm.state.collectAsStateWithLifecycle()

    // These flags and drafts use remember, not rememberSaveable. They survive recomposition but
    // are reset if the activity is recreated or this composable leaves composition.
    var editing by remember { mutableStateOf(false) }
    var draftNickname by remember { mutableStateOf("") }
    var draftBio by remember { mutableStateOf("") }
    var showRequestDialog by remember { mutableStateOf(false) }
    var requestMessage by remember { mutableStateOf("") }
    var showDeleteFriendDialog by remember { mutableStateOf(false) }
    var showDeleteAccountDialog by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // A single remembered toast state is shared by the picker callback and the message collector
    // below, so both post to the same host.
    val toastState = remember { GlassToastState() }

    // The result callback runs on the main thread after the system photo picker returns. A null
    // uri means the user cancelled, and that case ends without a toast.
    val avatarPickerLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            if (uri == null) return@rememberLauncherForActivityResult
            // runCatching wraps both the resolver lookup and the cache copy, so any exception
            // becomes null and falls into the failure toast below.
            val picked = runCatching {
                // If the resolver reports no MIME type, the code assumes image/jpeg, which maps to
                // the "jpg" extension.
                val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
                // Locale.US keeps the lowercasing the same on every device locale. A type with no
                // entry here, such as "image/heic", still gets a "jpg" file name, but its original
                // MIME string is passed on unchanged.
                val ext = when (mime.lowercase(Locale.US)) {
                    "image/png" -> "png"
                    "image/webp" -> "webp"
                    "image/gif" -> "gif"
                    "image/bmp" -> "bmp"
                    else -> "jpg"
                }
                // A null result from copyToCache leaves runCatching early with null, and that is
                // treated the same as an exception.
                val file = FileUtil.copyToCache(context, uri, ext) ?: return@runCatching null
                file to mime
            }.getOrNull()
            // At this point null means the copy or the type lookup failed, not that the user
            // cancelled.
            if (picked == null) {
                toastState.show(context.getString(R.string.profile_avatar_failed))
                return@rememberLauncherForActivityResult
            }
            // The pair holds the cached file and the MIME type as reported, not the one derived
            // from the extension.
            val (file, mime) = picked
            // The callback ignores its argument and deletes the cached copy, so the temporary file
            // is removed only when the view model invokes it, whatever the result.
            vm.changeAvatar(file, mime) { _ ->
                FileUtil.deleteQuietly(file)
            }
        }

    // Keyed on the view model instance, the collector restarts only if a different instance is
    // returned. Each emitted resource id is resolved through the context at display time.
    LaunchedEffect(vm) {
        vm.userMessageRes.collect { resId -> toastState.show(context.getString(resId)) }
    }

    // The Box stacks the toast host over the scrolling column. The dialogs below are siblings of
    // this Box, inside the backdrop.
    GlassBackdrop(modifier = Modifier.fillMaxSize()) {
        Box(modifier = Modifier.fillMaxSize()) {
            // The whole column scrolls, so the top bar scrolls away with the content.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // statusBarsPadding pushes the bar below the system status bar, because the
                // backdrop fills the full screen.
                GlassTopBar(
                    title = stringResource(R.string.profile_title),
                    modifier = Modifier
                        .fillMaxWidth()
                        .statusBarsPadding(),
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                        }
                    }
                )

                // The user is null while loading. The header still renders and falls back to empty
                // strings.
                val user = state.user
                // Nickname input is cut to Constants.Limit.NICKNAME_MAX characters on each change,
                // so pasted text over the limit is truncated; the bio has no cap here. Starting an
                // edit copies the current values into the drafts. Saving leaves edit mode at once
                // and does not wait for the view model's result. Passing null for onAvatarClick on
                // other profiles disables the avatar tap.
                ProfileHeader(
                    user = user,
                    isSelf = isSelf,
                    editing = editing,
                    draftNickname = draftNickname,
                    draftBio = draftBio,
                    onNicknameChange = { draftNickname = it.take(Constants.Limit.NICKNAME_MAX) },
                    onBioChange = { draftBio = it },
                    onStartEdit = {
                        draftNickname = user?.nickname ?: ""
                        draftBio = user?.bio ?: ""
                        editing = true
                    },
                    onCancelEdit = { editing = false },
                    onSave = {
                        vm.save(draftNickname, draftBio)
                        editing = false
                    },
                    onAvatarClick = if (isSelf) {
                        { avatarPickerLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
                    } else null
                )

                // Actions appear only once a user is loaded, so the chat id and title below can
                // use user fields without null checks.
                if (user != null) {
                    ProfileActions(
                        isSelf = isSelf,
                        relation = state.relation,
                        onAddFriend = {
                            requestMessage = ""
                            showRequestDialog = true
                        },
                        onSendMessage = {
                            onOpenChat(
                                "u:${user.id}",
                                user.nickname.takeIf { it.isNotBlank() } ?: user.username
                            )
                        },
                        onDeleteFriend = { showDeleteFriendDialog = true },
                        onLogout = { vm.logout(onLoggedOut) },
                        onDeleteAccount = { showDeleteAccountDialog = true },
                        onOpenSettings = onOpenSettings
                    )
                }
            }

            // Drawn after the column inside the Box, the host sits on top of the content, centred
            // under the status bar.
            GlassToastHost(
                state = toastState,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
            )
        }

        // Opening the dialog through onAddFriend clears requestMessage first, so each request
        // starts blank. Confirming sends whatever was typed, including an empty string.
        if (showRequestDialog) {
            GlassDialog(
                onDismiss = { showRequestDialog = false },
                title = stringResource(R.string.profile_request_title),
                message = stringResource(R.string.profile_request_desc),
                confirmText = stringResource(R.string.profile_request_send),
                onConfirm = {
                    vm.sendFriendRequest(requestMessage)
                    showRequestDialog = false
                },
                cancelText = stringResource(R.string.action_cancel),
                onCancel = { showRequestDialog = false },
                content = {
                    GlassTextField(value = requestMessage, onValueChange = { requestMessage = it })
                }
            )
        }
        // The dialog flag is cleared before the delete call, and navigating back happens only when
        // the view model invokes the callback.
        if (showDeleteFriendDialog) {
            GlassDialog(
                onDismiss = { showDeleteFriendDialog = false },
                title = stringResource(R.string.profile_delete_title),
                message = stringResource(R.string.profile_delete_desc),
                confirmText = stringResource(R.string.profile_delete_confirm),
                onConfirm = {
                    showDeleteFriendDialog = false
                    vm.deleteFriend { onBack() }
                },
                cancelText = stringResource(R.string.action_cancel),
                onCancel = { showDeleteFriendDialog = false }
            )
        }
        // The view model reports success as a boolean. Only true leads to onLoggedOut; on false
        // the dialog just closes.
        if (showDeleteAccountDialog) {
            GlassDialog(
                onDismiss = { showDeleteAccountDialog = false },
                title = stringResource(R.string.profile_delete_account_title),
                message = stringResource(R.string.profile_delete_account_msg),
                confirmText = stringResource(R.string.profile_delete_account_confirm),
                onConfirm = {
                    showDeleteAccountDialog = false
                    vm.deleteAccount { ok -> if (ok) onLoggedOut() }
                },
                cancelText = stringResource(R.string.action_cancel),
                onCancel = { showDeleteAccountDialog = false }
            )
        }
    }

    // Own profile with no user after loading finished → back to login.
    LaunchedEffect(state.user, isSelf, state.loading) {
        // The effect restarts whenever the user, the self flag or the loading flag changes. For
        // example, loading=true with user=null does nothing, but when loading turns false and the
        // user is still null, the check passes and onLoggedOut runs.
        if (isSelf && state.user == null && !state.loading) onLoggedOut()
    }
}

/**
 * Draws the header card. In view mode it shows the avatar, display name, username and optional
 * bio; in edit mode it shows the draft fields and save and cancel buttons. The caller owns the
 * edit mode and the drafts, and this function only forwards input through the callbacks.
 */
@Composable
private fun ProfileHeader(
    user: User?,
    isSelf: Boolean,
    editing: Boolean,
    draftNickname: String,
    draftBio: String,
    onNicknameChange: (String) -> Unit,
    onBioChange: (String) -> Unit,
    onStartEdit: () -> Unit,
    onCancelEdit: () -> Unit,
    onSave: () -> Unit,
    onAvatarClick: (() -> Unit)? = null
) {
    GlassCard(
        modifier = Modifier
            .fillMaxWidth()
            .padding(Dimens.spaceM),
        level = GlassLevel.L2_CONTAINER,
        cornerRadius = Dimens.radiusCard,
        contentPadding = PaddingValues(Dimens.spaceL),
        sizeToContent = true
    ) {
        // The Box wrapper is clickable only when a callback is given. indication is null, so a tap
        // shows no ripple.
        Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            // Avatar — tap to change when onAvatarClick != null
            Box(
                modifier = if (onAvatarClick != null)
                    Modifier.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = { onAvatarClick() })
                else Modifier
            ) {
                // The avatar name prefers a non-blank nickname, then the username, then an empty
                // string when no user is loaded yet.
                AppAvatar(
                    avatarKey = user?.avatarKey,
                    name = user?.nickname?.takeIf { !it.isBlank() } ?: user?.username.orEmpty(),
                    size = Dimens.avatarProfile
                )
            }
            // The "change avatar" label needs both the self flag and a callback, so it cannot show
            // on another user's profile even if a callback were passed.
            if (isSelf && onAvatarClick != null) {
                Text(
                    text = stringResource(R.string.profile_change_avatar),
                    color = textSecondaryColor(),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = { onAvatarClick() }
                        )
                        .padding(top = Dimens.spaceXXS)
                )
            }

            // The edit fields show the caller's drafts, not the user's fields, so typing does not
            // change the displayed user until the view model updates state.
            if (editing) {
                GlassTextField(
                    value = draftNickname,
                    onValueChange = onNicknameChange,
                    placeholder = stringResource(R.string.profile_nickname_hint),
                    singleLine = true,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = Dimens.spaceM)
                )
                // The bio field leaves singleLine off, so it can take several lines. The nickname
                // field above is single-line.
                GlassTextField(
                    value = draftBio,
                    onValueChange = onBioChange,
                    placeholder = stringResource(R.string.profile_bio_hint),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = Dimens.spaceM)
                )
                // Both buttons use weight(1f), so they split the row width equally.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = Dimens.spaceM),
                    horizontalArrangement = Arrangement.spacedBy(Dimens.spaceM),
                    verticalAlignment = Alignment.Top
                ) {
                    GlassPrimaryButton(
                        text = stringResource(R.string.action_save),
                        onClick = onSave,
                        modifier = Modifier.weight(1f),
                        height = Dimens.buttonHeight
                    )
                    GlassSecondaryButton(
                        text = stringResource(R.string.action_cancel),
                        onClick = onCancelEdit,
                        modifier = Modifier.weight(1f),
                        height = Dimens.buttonHeight
                    )
                }
            } else {
                // This uses the same display-name fallback as the avatar: a non-blank nickname,
                // otherwise the username.
                Text(
                    text = user?.nickname?.takeIf { !it.isNullOrBlank() } ?: user?.username.orEmpty(),
                    color = textPrimaryColor(),
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.padding(top = Dimens.spaceM)
                )
                // The username goes into a format string resource, so any prefix or decoration
                // comes from the string resource, not from here.
                Text(
                    text = stringResource(R.string.profile_username_fmt, user?.username.orEmpty()),
                    color = textSecondaryColor(),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = Dimens.spaceXXS)
                )
                // A missing or blank bio produces no Text at all, so no extra top spacing is left
                // behind.
                user?.bio?.takeIf { it.isNotBlank() }?.let { bio ->
                    Text(
                        text = bio,
                        color = textSecondaryColor(),
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(top = Dimens.spaceS)
                    )
                }

                // Only the own profile gets the edit button, so onStartEdit is never triggered for
                // another user.
                if (isSelf) {
                    GlassSecondaryButton(
                        text = stringResource(R.string.profile_edit),
                        onClick = onStartEdit,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = Dimens.spaceM),
                        height = Dimens.buttonHeight
                    )
                }
            }
        }
    }
}

/**
 * This builds the buttons under the header. The own profile gets settings, logout and account deletion.
 * Other profiles get actions chosen by the relation string.
 */
@Composable
private fun ProfileActions(
    isSelf: Boolean,
    relation: String?,
    onAddFriend: () -> Unit,
    onSendMessage: () -> Unit,
    onDeleteFriend: () -> Unit,
    onLogout: () -> Unit,
    onDeleteAccount: () -> Unit,
    onOpenSettings: () -> Unit
) {
    // Buttons fill the width and are spaced by spaceS, with horizontal padding matching the header
    // card's outer margin.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Dimens.spaceM),
        verticalArrangement = Arrangement.spacedBy(Dimens.spaceS),
        horizontalAlignment = Alignment.Start
    ) {
        // The own profile ignores relation completely.
        if (isSelf) {
            GlassSecondaryButton(
                text = stringResource(R.string.profile_settings_entry),
                onClick = onOpenSettings,
                modifier = Modifier.fillMaxWidth(),
                height = Dimens.buttonHeight
            )
            GlassSecondaryButton(
                text = stringResource(R.string.profile_logout),
                onClick = onLogout,
                modifier = Modifier.fillMaxWidth(),
                height = Dimens.buttonHeight
            )
            GlassSecondaryButton(
                text = stringResource(R.string.profile_delete_account),
                onClick = onDeleteAccount,
                modifier = Modifier.fillMaxWidth(),
                height = Dimens.buttonHeight
            )
        } else {
            // "friend" shows message and remove buttons; "pending" and "requested" show only a
            // pending note. Null or any other string falls to the add-friend button.
            when (relation) {
                "friend" -> {
                    GlassPrimaryButton(
                        text = stringResource(R.string.profile_send_message),
                        onClick = onSendMessage,
                        modifier = Modifier.fillMaxWidth(),
                        height = Dimens.buttonHeight
                    )
                    GlassSecondaryButton(
                        text = stringResource(R.string.profile_delete_friend),
                        onClick = onDeleteFriend,
                        modifier = Modifier.fillMaxWidth(),
                        height = Dimens.buttonHeight
                    )
                }
                "pending", "requested" -> {
                    Text(
                        text = stringResource(R.string.profile_request_pending),
                        color = textSecondaryColor(),
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                else -> {
                    GlassPrimaryButton(
                        text = stringResource(R.string.profile_add_friend),
                        onClick = onAddFriend,
                        modifier = Modifier.fillMaxWidth(),
                        height = Dimens.buttonHeight
                    )
                }
            }
        }
    }
}

/**
 * This prefix is used only to build the ViewModel store key in ProfileScreen.
 */
private const val PROFILE_VM_KEY_PREFIX = "profile:"

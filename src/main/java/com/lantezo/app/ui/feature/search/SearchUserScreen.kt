/*
 * Renders a user search screen whose data comes from SearchUserViewModel. Each edit in the text
 * field goes to onQueryChange, the keyboard search key calls searchNow, and the collected state
 * (query, searching, results, sentUserIds) decides what fills the area under the field. Tapping
 * add on a row stores that user in the local requestTarget state, which opens a dialog. Confirming
 * the dialog hands the user and the typed message to sendRequest and then closes it. The dialog
 * state is held by remember in the composable, not in the view model.
 */
package com.lantezo.app.ui.feature.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.text.input.ImeAction
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lantezo.app.R
import com.lantezo.app.domain.model.User
import com.lantezo.app.ui.components.EmptyState
import com.lantezo.app.ui.components.UserRow
import com.lantezo.app.ui.glass.GlassBackdrop
import com.lantezo.app.ui.glass.GlassDialog
import com.lantezo.app.ui.glass.GlassPrimaryButton
import com.lantezo.app.ui.glass.GlassTextField
import com.lantezo.app.ui.glass.GlassTopBar
import com.lantezo.app.ui.theme.Dimens
import com.lantezo.app.ui.theme.textSecondaryColor

/**
 * 查找好友页。
 *
 * 顶部输入框 + 结果列表。结果行直接给"加好友"动作，点击后弹出留言对话框。
 */
@Composable
fun SearchUserScreen(
    onBack: () -> Unit,
    onOpenChat: (otherUserId: String, conversationId: String) -> Unit,
) {
    // The factory is remembered so recompositions pass the same instance. viewModel only calls
    // create when no instance exists yet for the current owner. The cast is unchecked because
    // SearchUserViewModel is returned whatever class is asked for.
    val factory = remember {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = SearchUserViewModel() as T
        }
    }
    // The view model is scoped to the nearest ViewModelStoreOwner, so the query and results
    // outlive recompositions of this screen.
    val vm: SearchUserViewModel = viewModel(factory = factory)
    // collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED and
    // resumes it on return.
    val state by vm.state.collectAsStateWithLifecycle()

    // A null requestTarget means no dialog is shown; a non-null value shows the dialog for that
    // user. requestMessage is cleared each time a new target is picked, so text from an earlier
    // dialog is never carried into a new one.
    var requestTarget by remember { mutableStateOf<User?>(null) }
    var requestMessage by remember { mutableStateOf("") }

    // The dialog below is a sibling of the Box rather than part of the list. It is composed only
    // while requestTarget is set.
    GlassBackdrop(modifier = Modifier.fillMaxSize()) {
        Box(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.fillMaxSize()) {
                GlassTopBar(
                    title = stringResource(R.string.search_title),
                    modifier = Modifier
                        .fillMaxWidth()
                        .statusBarsPadding(),
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(Icons.Default.ArrowBack, contentDescription = null, tint = MaterialTheme.colorScheme.onSurface)
                        }
                    },
                )

                GlassTextField(
                    value = state.query,
                    onValueChange = vm::onQueryChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = Dimens.spaceM, vertical = Dimens.spaceS),
                    placeholder = stringResource(R.string.search_hint),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { vm.searchNow() }),
                )

                Box(modifier = Modifier.fillMaxSize()) {
                    // The branch order decides precedence. searching wins first, so the
                    // in-progress text replaces any old results during a new search. Results come
                    // next, so they show even if the query has since been blanked. The no-result
                    // state appears only for a non-blank query with an empty list. For example,
                    // query "ab" with searching false and no results gives the no-result texts.
                    when {
                        state.searching -> {
                            Text(
                                text = stringResource(R.string.search_searching),
                                modifier = Modifier
                                    .align(Alignment.Center)
                                    .padding(Dimens.spaceM),
                                color = textSecondaryColor(),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        state.results.isNotEmpty() -> {
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(horizontal = Dimens.spaceM, vertical = Dimens.spaceS),
                                verticalArrangement = Arrangement.spacedBy(Dimens.spaceXS),
                            ) {
                                // Keying rows by id keeps each row's identity when the list
                                // changes. LazyColumn requires these keys to be unique. A row
                                // shows as already sent once the view model's state contains its
                                // id in sentUserIds.
                                items(state.results, key = { it.id }) { u ->
                                    ResultRow(
                                        user = u,
                                        alreadySent = u.id in state.sentUserIds,
                                        onAdd = { requestTarget = u; requestMessage = "" },
                                    )
                                }
                            }
                        }
                        // isBlank also treats a whitespace-only query as empty, so "  " shows the
                        // initial hint and not the no-result message.
                        state.query.isBlank() -> {
                            EmptyState(
                                title = stringResource(R.string.search_empty_title),
                                description = stringResource(R.string.search_empty_desc),
                            )
                        }
                        else -> {
                            EmptyState(
                                title = stringResource(R.string.search_no_result_title),
                                description = stringResource(R.string.search_no_result_desc),
                            )
                        }
                    }
                }
            }
        }

        // 添加好友对话框
        requestTarget?.let { u ->
            GlassDialog(
                onDismiss = { requestTarget = null },
                title = stringResource(R.string.search_request_title),
                message = stringResource(
                    R.string.search_request_to,
                    u.nickname.ifBlank { u.username },
                ),
                confirmText = stringResource(R.string.search_request_send),
                onConfirm = {
                    vm.sendRequest(u, requestMessage)
                    requestTarget = null
                },
                cancelText = stringResource(R.string.action_cancel),
                onCancel = { requestTarget = null },
            ) {
                // This field only writes requestMessage, which onConfirm reads when sending.
                // maxLines caps the visible height, not the text length. Dismissing or cancelling
                // clears the target without sending anything.
                GlassTextField(
                    value = requestMessage,
                    onValueChange = { requestMessage = it },
                    placeholder = stringResource(R.string.search_request_message_hint),
                    maxLines = 3,
                )
            }
        }
    }
}

/**
 * Shows the nickname as the title, falling back to the username when the nickname is blank. The
 * username is always used as the subtitle.
 */
@Composable
private fun ResultRow(
    user: User,
    alreadySent: Boolean,
    onAdd: () -> Unit,
) {
    // The add button appears only when none of three conditions holds: the request was sent from
    // this screen, the user is already a friend, or the relation is "requested". Any one of them
    // swaps the button for a plain label.
    UserRow(
        title = user.nickname.ifBlank { user.username },
        subtitle = user.username,
        avatarKey = user.avatarKey,
        trailing = {
            if (!alreadySent && !user.isFriend && user.relation != "requested") {
                GlassPrimaryButton(
                    text = stringResource(R.string.search_add_friend),
                    onClick = onAdd,
                    // The button fills the width it is given: here only its own, so the name keeps the rest.
                    modifier = Modifier.width(IntrinsicSize.Max),
                    height = Dimens.buttonHeight,
                )
            } else {
                // isFriend takes priority for the label; every other case reads as request sent.
                // For example, isFriend false with relation "requested" shows the sent text, and
                // so does an id found in sentUserIds.
                Text(
                    stringResource(if (user.isFriend) R.string.search_is_friend else R.string.search_request_sent),
                    color = textSecondaryColor(),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        },
    )
}

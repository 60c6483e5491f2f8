/*
 * Renders a group-creation screen where the user names the group, types a search keyword and taps
 * friends to add or remove them, then confirms through CreateGroupViewModel. Data flows one way:
 * the view model's state flow is collected here, and every edit, row tap and the confirm button
 * calls back into the view model, whose next state recomposes the screen. onCreated is not called
 * by this screen but handed to create, so the view model decides when it runs and which String it
 * passes. SelectionMark draws each row's check circle from whether that row's id is in
 * state.selectedIds.
 */
package com.lantezo.app.ui.feature.group

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lantezo.app.R
import com.lantezo.app.core.common.toUserMessageRes
import com.lantezo.app.ui.components.EmptyState
import com.lantezo.app.ui.components.AppAvatar
import com.lantezo.app.ui.glass.GlassBackdrop
import com.lantezo.app.ui.glass.GlassIconButton
import com.lantezo.app.ui.glass.GlassListItem
import com.lantezo.app.ui.glass.GlassPillButton
import com.lantezo.app.ui.glass.GlassTextField
import com.lantezo.app.ui.glass.GlassTopBar
import com.lantezo.app.ui.theme.Dimens
import com.lantezo.app.ui.theme.statusError
import com.lantezo.app.ui.theme.textPrimaryColor
import com.lantezo.app.ui.theme.textSecondaryColor

@Composable
fun CreateGroupScreen(
    onBack: () -> Unit,
    onCreated: (String) -> Unit,
) {
    // The factory is remembered so recomposition reuses one instance, and it ignores modelClass,
    // building a CreateGroupViewModel with no arguments whatever class is asked for.
    val factory = remember {
        object : ViewModelProvider.Factory {
            /**
             * The cast to T cannot be checked at runtime, so the warning is suppressed.
             */
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = CreateGroupViewModel() as T
        }
    }
    // viewModel() only uses the factory when the current ViewModelStoreOwner has no
    // CreateGroupViewModel yet, so the state outlives recompositions and configuration changes.
    val viewModel: CreateGroupViewModel = viewModel(factory = factory)
    // Collection follows the lifecycle and pauses while the screen is below STARTED, so no state
    // is gathered while it is not visible.
    val state by viewModel.state.collectAsStateWithLifecycle()
    GlassBackdrop(modifier = Modifier.fillMaxSize()) {
        Box(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.fillMaxSize()) {
                // No enabled flag is passed to the confirm button, so any check of an empty name
                // or an empty selection can only happen inside create.
                GlassTopBar(
                    title = stringResource(R.string.create_group_title),
                    modifier = Modifier.fillMaxWidth().statusBarsPadding(),
                    navigationIcon = {
                        GlassIconButton(
                            onClick = onBack,
                            contentDescription = stringResource(R.string.action_back),
                        ) {
                            Icon(
                                painter = painterResource(R.drawable.ic_arrow_back),
                                contentDescription = null,
                                modifier = Modifier.size(Dimens.iconSize),
                            )
                        }
                    },
                    actions = {
                        GlassPillButton(
                            onClick = { viewModel.create(onCreated = onCreated) },
                        ) {
                            Text(
                                text = stringResource(R.string.create_group_confirm),
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.labelLarge,
                            )
                        }
                    },
                )
                // A controlled field: the text shown is always state.name, so an edit appears only
                // after onNameChange puts it into the state.
                GlassTextField(
                    value = state.name,
                    onValueChange = viewModel::onNameChange,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = Dimens.spaceM, vertical = Dimens.spaceS),
                    placeholder = stringResource(R.string.create_group_name_hint),
                    singleLine = true,
                )
                // The screen shows state.friends exactly as given, so what the keyword does to the
                // list is up to onKeywordChange in the view model.
                GlassTextField(
                    value = state.keyword,
                    onValueChange = viewModel::onKeywordChange,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = Dimens.spaceM),
                    placeholder = stringResource(R.string.create_group_search_hint),
                    singleLine = true,
                )
                // The count is the size of selectedIds; with three friends ticked, the format
                // argument is 3.
                Text(
                    text = stringResource(R.string.create_group_selected_count, state.selectedIds.size),
                    modifier = Modifier.padding(start = Dimens.spaceM, top = Dimens.spaceM, bottom = Dimens.spaceXXS),
                    color = textSecondaryColor(),
                    style = MaterialTheme.typography.labelMedium,
                )
                // A null errorCode hides this line; otherwise toUserMessageRes maps the code to a
                // string resource id.
                state.errorCode?.let {
                    Text(stringResource(it.toUserMessageRes()), color = statusError, modifier = Modifier.padding(horizontal = Dimens.spaceM))
                }
                // Only emptiness is checked, so the same contact-empty text shows whether the user
                // has no friends or the keyword leaves none.
                if (state.friends.isEmpty()) {
                    EmptyState(
                        title = stringResource(R.string.contact_empty_title),
                        description = stringResource(R.string.contact_empty_desc),
                    )
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(horizontal = Dimens.spaceM, vertical = Dimens.spaceS),
                        verticalArrangement = Arrangement.spacedBy(Dimens.spaceXS),
                    ) {
                        // Keying rows by user.id keeps each row's identity across filtering; ids
                        // must be unique in the list, because LazyColumn rejects duplicate keys.
                        items(state.friends, key = { user -> user.id }) { user ->
                            GlassListItem(
                                onClick = { viewModel.toggleMember(user.id) },
                                leading = {
                                    AppAvatar(
                                        avatarKey = user.avatarKey,
                                        name = user.nickname.ifBlank { user.username },
                                        size = Dimens.AvatarSmall,
                                    )
                                },
                                trailing = { SelectionMark(selected = user.id in state.selectedIds) },
                            ) {
                                // The title falls back to username when nickname is blank; the
                                // avatar uses the same rule, so both agree.
                                Text(
                                    text = user.nickname.ifBlank { user.username },
                                    color = MaterialTheme.colorScheme.onSurface,
                                    style = MaterialTheme.typography.titleSmall,
                                )
                                // The second line falls back to the id, so a user with id "u42"
                                // and a blank username shows "u42".
                                Text(
                                    text = user.username.ifBlank { user.id },
                                    color = textSecondaryColor(),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws an outlined circle, plus a check mark when selected, using the primary text colour when
 * selected and the secondary one otherwise.
 */
@Composable
private fun SelectionMark(selected: Boolean) {
    // Both colours are read during composition, because the Canvas block runs later in a DrawScope
    // where they can no longer be read.
    val primary = textPrimaryColor()
    val secondary = textSecondaryColor()
    Canvas(modifier = Modifier.padding(Dimens.spaceXS).size(Dimens.iconSize)) {
        // Converts 1.8dp to pixels for the current density; at density 2 the stroke is 3.6px wide.
        val stroke = Stroke(width = 1.8.dp.toPx())
        val w = size.width
        val h = size.height
        val strokeColor = if (selected) primary else secondary
        // The stroke is centred on the radius, so at 0.42 of the width the outer edge stays inside
        // half the width while the stroke is under 0.16 of the width, for example 3.6px on a 48px
        // canvas.
        drawCircle(
            color = strokeColor,
            radius = w * 0.42f,
            center = center,
            style = stroke,
        )
        if (selected) {
            // Check mark inside the circle
            val check = Path().apply {
                // On a 100px square the check runs from (26,52) down to (44,70), then up to
                // (76,32): a short stroke followed by a long one, all inside the circle.
                moveTo(w * 0.26f, h * 0.52f)
                lineTo(w * 0.44f, h * 0.70f)
                lineTo(w * 0.76f, h * 0.32f)
            }
            drawPath(path = check, color = strokeColor, style = stroke)
        }
    }
}

/*
 * Shows the contact tab: it gets a ContactViewModel through a remembered factory, collects its
 * state with the lifecycle, and shows either an empty state or a lazy list with the top bar drawn
 * over it. The list holds entry rows, a group section and user sections with sticky headers. The
 * list's scroll state feeds two composition locals that the glass and motion components below
 * read. Taps on a request, search, profile or group row only call the callbacks the caller passes
 * in.
 */
package com.lantezo.app.ui.feature.contact

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lantezo.app.R
import com.lantezo.app.domain.model.Group
import com.lantezo.app.ui.components.AppAvatar
import com.lantezo.app.ui.components.EmptyState
import com.lantezo.app.ui.components.UserRow
import com.lantezo.app.ui.glass.GlassBadge
import com.lantezo.app.ui.glass.GlassCard
import com.lantezo.app.ui.glass.GlassLevel
import com.lantezo.app.ui.glass.GlassQuality
import com.lantezo.app.ui.glass.GlassTopBar
import com.lantezo.app.ui.glass.GlassTopBarSpacer
import com.lantezo.app.ui.glass.LocalGlassQuality
import com.lantezo.app.ui.glass.LocalMotionEnabled
import com.lantezo.app.ui.theme.Dimens
import com.lantezo.app.ui.theme.textPrimaryColor
import com.lantezo.app.ui.theme.textSecondaryColor

/**
 * 联系人列表：入口区、群聊区与按分区的联系人行，分区标题粘性；
 * 滚动时关闭动效并关闭玻璃效果。
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ContactScreen(
    onOpenRequests: () -> Unit,
    onOpenSearch: () -> Unit,
    onOpenProfile: (String, Boolean) -> Unit,
    onOpenGroupInfo: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // 以固定工厂创建 ContactViewModel
    val factory = remember {
        // The factory ignores modelClass and builds a ContactViewModel every time. The unchecked
        // cast only holds because the viewModel call below asks for ContactViewModel.
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = ContactViewModel() as T
        }
    }
    // viewModel returns the instance already held by the current ViewModelStoreOwner, so the
    // factory's create runs only when none exists yet.
    val vm: ContactViewModel = viewModel(factory = factory)
    // Collection pauses while the lifecycle is below STARTED, and state keeps the last value it
    // received.
    val state by vm.state.collectAsStateWithLifecycle()

    val listState = rememberLazyListState()
    // derivedStateOf makes readers of scrolling recompose only when the Boolean flips, not on
    // every scroll frame.
    val scrolling by remember { derivedStateOf { listState.isScrollInProgress } }
    // 滚动中关闭动效并关闭玻璃效果
    CompositionLocalProvider(
        LocalMotionEnabled provides !scrolling,
        LocalGlassQuality provides if (scrolling) GlassQuality.OFF else GlassQuality.HIGH,
    ) {
        Box(modifier.fillMaxSize()) {
            // All three must be empty to show the empty state. With no sections or groups but one
            // pending request, the list still appears, so the New friends entry and its badge stay
            // reachable.
            val isEmpty = state.sections.isEmpty() && state.groups.isEmpty() && state.incomingRequestCount == 0
            if (isEmpty) {
                EmptyState(
                    title = stringResource(R.string.contact_empty_title),
                    description = stringResource(R.string.contact_empty_desc),
                    actionText = stringResource(R.string.contact_search),
                    onAction = onOpenSearch,
                )
            } else {
                // The list fills the Box and the top bar is drawn after it, so the bar sits on top
                // of the list content.
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = Dimens.spaceM, vertical = Dimens.spaceS),
                    verticalArrangement = Arrangement.spacedBy(Dimens.spaceXS),
                ) {
                    // The first item is a spacer that reserves the top bar's height, so the entry
                    // rows start below the overlaid bar.
                    item(key = "top_spacer") { GlassTopBarSpacer() }
                    // The entry rows are always the first real item whenever the list is shown.
                    item(key = "entry") { EntryContent(onOpenRequests, onOpenSearch, state) }
                    // 群聊区，点击打开群资料
                    if (state.groups.isNotEmpty()) {
                        item(key = "groups_header") { GroupsHeader() }
                        // The "g_", "u_" and "h_" key prefixes keep group ids, user ids and
                        // section keys apart, so a group and a user with the same id get distinct
                        // keys.
                        items(state.groups, key = { "g_${it.id}" }) { group ->
                            GroupRow(group) { onOpenGroupInfo(group.id) }
                        }
                    }
                    // Each section adds a sticky header and then its users, so the header stays
                    // pinned until the next section's header reaches the top. stickyHeader is why
                    // the function opts in to ExperimentalFoundationApi.
                    state.sections.forEach { section ->
                        stickyHeader(key = "h_${section.key}") { SectionLabel(section.key.toString()) }
                        // The title falls back to username when nickname is blank. For example, a
                        // nickname of "  " shows the username instead.
                        items(section.users, key = { "u_${it.id}" }) { user ->
                            UserRow(
                                title = user.nickname.ifBlank { user.username },
                                avatarKey = user.avatarKey,
                                onClick = { onOpenProfile(user.id, false) },
                            )
                        }
                    }
                }
                // The bar is only drawn in the non-empty branch, aligned to the top center over
                // the list.
                GlassTopBar(
                    title = stringResource(R.string.contact_title),
                    modifier = Modifier.align(Alignment.TopCenter),
                )
            }
        }
    }
}

@Composable
internal fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    // Shared by the sticky section headers and the group header, so changing its padding shifts
    // both.
    Text(
        text = text,
        style = MaterialTheme.typography.labelMedium,
        color = textSecondaryColor(),
        fontWeight = FontWeight.SemiBold,
        modifier = modifier
            .fillMaxWidth()
            .padding(start = Dimens.spaceXS, top = Dimens.spaceS, bottom = Dimens.spaceXXS),
    )
}

/** 入口区：新的朋友（入站申请数角标）与搜索用户。 */
@Composable
private fun EntryContent(onOpenRequests: () -> Unit, onOpenSearch: () -> Unit, state: ContactUiState) {
    // The first row gets a trailing badge only when incomingRequestCount is above zero. At zero,
    // trailing is null and the row has no trailing content.
    Column {
        UserRow(
            title = stringResource(R.string.contact_new_friends),
            subtitle = stringResource(R.string.contact_new_friends_desc),
            onClick = onOpenRequests,
            trailing = if (state.incomingRequestCount > 0) {
                { GlassBadge(unread = state.incomingRequestCount) }
            } else null,
        )
        // Opens the same search callback as the empty state's action button.
        UserRow(
            title = stringResource(R.string.contact_search),
            subtitle = stringResource(R.string.contact_search_desc),
            onClick = onOpenSearch,
        )
    }
}

/** 群聊区标题 */
@Composable
private fun GroupsHeader() {
    // Uses the same label style as the sticky section headers, but as a plain item it scrolls
    // away.
    SectionLabel(stringResource(R.string.contact_my_groups))
}

/** 群行：头像 + 群名 + 人数 */
@Composable
private fun GroupRow(group: Group, onClick: () -> Unit) {
    // The card is drawn at the L3_CARD glass level, and its height is fixed to ContactRowHeight so
    // group rows line up with the contact row height used in this screen.
    GlassCard(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(Dimens.ContactRowHeight),
        level = GlassLevel.L3_CARD,
        cornerRadius = Dimens.radiusControl,
        contentPadding = PaddingValues(horizontal = Dimens.spaceM),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().height(Dimens.ContactRowHeight),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Dimens.spaceM),
        ) {
            // AppAvatar receives both the group's avatarKey and its name.
            AppAvatar(
                avatarKey = group.avatarKey,
                name = group.name,
                size = Dimens.AvatarContact,
            )
            // weight(1f) gives this column the width left after the avatar and spacing, so the
            // name and count are constrained to it.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Center,
            ) {
                Text(
                    text = group.name,
                    style = MaterialTheme.typography.bodyLarge,
                    color = textPrimaryColor(),
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                )
                // memberCount is passed as the format argument of contact_group_member_count. Both
                // texts are limited to one line, so they fit the fixed row height.
                Text(
                    text = stringResource(R.string.contact_group_member_count, group.memberCount),
                    style = MaterialTheme.typography.bodySmall,
                    color = textSecondaryColor(),
                    maxLines = 1,
                )
            }
        }
    }
}

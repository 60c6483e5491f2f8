/*
 * Merges the observed friends, groups and incoming-request count with a local loading flag into
 * one contacts state, regrouping friends into lettered sections on each emission. Construction
 * starts a refresh that sets the flag while it runs.
 */
package com.lantezo.app.ui.feature.contact

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lantezo.app.core.di.AppContainer
import com.lantezo.app.core.util.Pinyin
import com.lantezo.app.domain.model.User
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ContactViewModel : ViewModel() {

    private val _loading = MutableStateFlow(false)

    /**
     * combine emits only after all four sources have emitted once, so until then subscribers see
     * loading true; upstream collection stops five seconds after the last subscriber leaves.
     */
    val state: StateFlow<ContactUiState> = combine(
        AppContainer.friendRepository.observeFriends(),
        AppContainer.groupRepository.observeMyGroups(),
        AppContainer.friendRepository.observeIncomingCount(),
        _loading,
    ) { friends, groups, incoming, loading ->
        ContactUiState(
            sections = buildSections(friends),
            groups = groups,
            incomingRequestCount = incoming,
            loading = loading,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), ContactUiState(loading = true))

    init { refresh() }

    fun refresh() {
        _loading.value = true
        viewModelScope.launch {
            // Each refresh is caught separately, so a failed friend refresh still refreshes
            // groups, and loading is cleared either way.
            runCatching { AppContainer.friendRepository.refreshFriends() }
            runCatching { AppContainer.groupRepository.refreshMyGroups() }
            _loading.value = false
        }
    }

    fun deleteFriend(userId: String) {
        viewModelScope.launch {
            // Failures are swallowed and nothing is returned; the UI changes only through the
            // combined flows.
            runCatching { AppContainer.deleteFriendUseCase(userId) }
        }
    }

    private fun buildSections(users: List<User>): List<ContactSection> {
        if (users.isEmpty()) return emptyList()
        val buckets = users.groupBy { u ->
            val display = u.nickname.ifBlank { u.username }
            val initial = runCatching { Pinyin.initial(display) }.getOrNull()
            // A null or non-letter initial, or a thrown Pinyin call, goes to '#', which sorts
            // before 'A' by char code, so that section comes first.
            if (initial != null && initial.isLetter()) initial.uppercaseChar() else OTHER_KEY
        }
        return buckets.entries
            .sortedBy { it.key }
            .map { (k, list) ->
                ContactSection(
                    key = k,
                    users = list.sortedBy { it.nickname.ifBlank { it.username } },
                )
            }
    }

    private companion object {
        private const val STOP_TIMEOUT_MS = 5_000L
        private const val OTHER_KEY = '#'
    }
}

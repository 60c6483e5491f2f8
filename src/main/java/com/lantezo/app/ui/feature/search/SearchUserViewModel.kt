/*
 * Drives user search and friend requests, publishing each change as a new SearchUiState copy
 * through a read-only StateFlow. Typed queries wait out a debounce delay before doSearch runs,
 * while searchNow runs at once. Both kinds of search share one job reference, so each later edit
 * cancels the pending search. Friend requests are not tracked and add the ids that succeed to
 * sentUserIds.
 */
package com.lantezo.app.ui.feature.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lantezo.app.core.common.ApiResult
import com.lantezo.app.core.common.Constants
import com.lantezo.app.core.di.AppContainer
import com.lantezo.app.core.util.Logger
import com.lantezo.app.domain.model.User
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SearchUserViewModel : ViewModel() {

    private val _state = MutableStateFlow(SearchUiState())
    val state: StateFlow<SearchUiState> = _state.asStateFlow()

    private var searchJob: Job? = null

    fun onQueryChange(query: String) {
        // The query is stored untrimmed so the field shows what was typed, and only the trimmed
        // form is searched.
        _state.value = _state.value.copy(query = query, errorCode = null)
        searchJob?.cancel()
        val trimmed = query.trim()

        // Whitespace-only input such as "  " trims to empty and clears results without launching a
        // search.
        if (trimmed.isEmpty()) {
            _state.value = _state.value.copy(results = emptyList(), searching = false)
            return
        }

        searchJob = viewModelScope.launch {
            // Each keystroke cancels and restarts this wait, so only a query left unchanged for
            // the whole delay reaches doSearch.
            delay(Constants.Time.SEARCH_DEBOUNCE_MS)
            doSearch(trimmed)
        }
    }

    fun searchNow() {
        searchJob?.cancel()
        val trimmed = _state.value.query.trim()
        if (trimmed.isEmpty()) return
        // Tracked like the debounced search, so a later edit cancels it.
        searchJob = viewModelScope.launch { doSearch(trimmed) }
    }

    fun sendRequest(user: User, message: String) {
        viewModelScope.launch {
            // A thrown exception becomes null, which matches neither result branch and leaves
            // state unchanged.
            when (val r = runCatching {
                AppContainer.sendFriendRequestUseCase(user.id, message)
            }.getOrNull()) {
                is ApiResult.Success -> {
                    // Adding an id already present leaves the set unchanged.
                    _state.value = _state.value.copy(
                        sentUserIds = _state.value.sentUserIds + user.id,
                    )
                }
                is ApiResult.Failure -> {
                    Logger.w(TAG, "发送好友申请失败 code=${r.code}")
                    _state.value = _state.value.copy(errorCode = r.code)
                }
                else -> {}
            }
        }
    }

    private suspend fun doSearch(query: String) {
        // Every branch below turns searching back off.
        _state.value = _state.value.copy(searching = true, errorCode = null)
        // The else branch covers a caught exception and keeps the previous results.
        when (val r = runCatching { AppContainer.searchUsersUseCase(query, SEARCH_LIMIT) }.getOrNull()) {
            is ApiResult.Success -> _state.value = _state.value.copy(
                results = r.data, searching = false, errorCode = null,
            )
            is ApiResult.Failure -> _state.value = _state.value.copy(
                results = emptyList(), searching = false, errorCode = r.code,
            )
            else -> _state.value = _state.value.copy(searching = false)
        }
    }

    private companion object {
        private const val TAG = "SearchVM"
        private const val SEARCH_LIMIT = 30
    }
}

/*
 * Builds the friend request screen state by combining the repository's incoming and outgoing
 * request flows with two local flows: busy ids and the last error. The combined flow is shared in
 * viewModelScope only while something collects it. The UI reads state and calls refresh, accept or
 * reject. Accept and reject mark the id busy, run the use case, store any failure code, then clear
 * the mark.
 */
package com.lantezo.app.ui.feature.friend

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.lantezo.app.core.common.ApiResult
import com.lantezo.app.core.di.AppContainer
import com.lantezo.app.core.util.Logger

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * 好友申请页 ViewModel：合并入站 / 出站申请流，并提供刷新 / 接受 / 拒绝入口。
 */
class FriendRequestViewModel : ViewModel() {

    /**
     * Ids whose accept or reject call is still running; added before the coroutine starts and
     * removed once its result is handled.
     */
    private val _processing = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Last failure code; cleared by the next successful accept or reject and left unchanged when a
     * call throws.
     */
    private val _error = MutableStateFlow<String?>(null)

    /**
     * Starts as an empty state; the upstream stops 5 seconds after the last collector leaves, so a
     * quick rotation keeps it running.
     */
    val state: StateFlow<FriendRequestUiState> = combine(
        AppContainer.friendRepository.observeIncomingRequests(),
        AppContainer.friendRepository.observeOutgoingRequests(),
        _processing,
        _error
    ) { incoming, outgoing, processing, error ->
        FriendRequestUiState(
            incoming = incoming,
            outgoing = outgoing,
            processingIds = processing,
            errorCode = error
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS),
        initialValue = FriendRequestUiState()
    )

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            // Exceptions from the refresh are swallowed; new data reaches the UI only through the
            // observed repository flows.
            runCatching { AppContainer.friendRepository.refreshAllRequests() }
        }
    }

    fun accept(requestId: String) {
        if (requestId.isBlank()) return
        // Marked before launching, so the UI can show the id as busy at once.
        _processing.value = _processing.value + requestId
        viewModelScope.launch {
            // A thrown exception becomes null here, and the null branch neither logs nor changes
            // the error.
            val result = runCatching { AppContainer.acceptFriendRequestUseCase(requestId) }.getOrNull()
            when (result) {
                is ApiResult.Success -> {
                    _error.value = null
                    // 接受成功后刷新会话列表。
                    runCatching { AppContainer.refreshConversationsUseCase() }
                }
                is ApiResult.Failure -> {
                    Logger.w(TAG, "接受好友申请失败 code=${result.code}")
                    _error.value = result.code
                }
                null -> {}
            }
            // Reached after every result branch, so a failed or thrown call still clears the busy
            // mark.
            _processing.value = _processing.value - requestId
        }
    }

    fun reject(requestId: String) {
        if (requestId.isBlank()) return
        _processing.value = _processing.value + requestId
        viewModelScope.launch {
            // Same steps as accept, except that no conversation refresh follows a successful
            // reject.
            val result = runCatching { AppContainer.rejectFriendRequestUseCase(requestId) }.getOrNull()
            when (result) {
                is ApiResult.Success -> _error.value = null
                is ApiResult.Failure -> {
                    Logger.w(TAG, "拒绝好友申请失败 code=${result.code}")
                    _error.value = result.code
                }
                null -> {}
            }
            _processing.value = _processing.value - requestId
        }
    }

    private companion object {
        const val TAG = "FriendReqVM"
        /**
         * Grace period in milliseconds for WhileSubscribed before the combined flow stops.
         */
        const val STOP_TIMEOUT_MS = 5_000L
    }
}

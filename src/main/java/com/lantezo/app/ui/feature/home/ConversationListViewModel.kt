package com.lantezo.app.ui.feature.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lantezo.app.core.common.ErrorCode
import com.lantezo.app.core.di.AppContainer
import com.lantezo.app.core.util.Logger
import com.lantezo.app.data.remote.ws.WsState
import com.lantezo.app.domain.model.Conversation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ConversationListViewModel : ViewModel() {
    /**
     * The upstream stays collected for 5 s after the last subscriber leaves, so a brief gap does
     * not restart it. An empty list is shown until the first value arrives.
     */
    val conversations: StateFlow<List<Conversation>> = AppContainer.conversationRepository
        .observeConversations()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), emptyList())

    val totalUnread: StateFlow<Int> = AppContainer.conversationRepository
        .observeTotalUnread()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), 0)

    val wsState: StateFlow<WsState> = AppContainer.wsClient.state

    private val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing.asStateFlow()

    private val _errorCode = MutableStateFlow("")
    val errorCode: StateFlow<String> = _errorCode.asStateFlow()

    init {
        // Loading starts as soon as the view model is created.
        refresh()
    }

    // Ignored while a refresh is already running; a step that throws is logged and sets errorCode.
    fun refresh() {
        if (_refreshing.value) return
        _refreshing.value = true
        _errorCode.value = ""
        viewModelScope.launch {
            // The steps run in order. If one throws, the later ones are skipped for this refresh.
            runCatching {
                AppContainer.conversationRepository.refresh()
                AppContainer.friendRepository.refreshFriends()
                AppContainer.friendRepository.refreshAllRequests()
            }.onFailure {
                Logger.w(TAG, "下拉刷新异常", it)
                _errorCode.value = ErrorCode.UNKNOWN
            }
            // This runs after runCatching, so the flag clears even when a step fails and the next
            // refresh is not blocked.
            _refreshing.value = false
        }
    }

    fun retryConnection() {
        runCatching {
            AppContainer.wsClient.retryNow()
        }.onFailure { Logger.w(TAG, "重连失败", it) }
    }

    fun markRead(convId: String, upToSeq: Long) {
        viewModelScope.launch {
            runCatching {
                AppContainer.markReadUseCase(convId, upToSeq)
            }.onFailure { Logger.w(TAG, "标记已读失败", it) }
        }
    }

    fun setPinned(convId: String, pinned: Boolean) {
        viewModelScope.launch {
            // Failures are discarded without logging, unlike markRead and clearConversation.
            runCatching { AppContainer.conversationRepository.setPinned(convId, pinned) }
        }
    }

    fun setMuted(convId: String, muted: Boolean) {
        viewModelScope.launch {
            runCatching { AppContainer.conversationRepository.setMuted(convId, muted) }
        }
    }

    fun clearConversation(convId: String) {
        viewModelScope.launch {
            runCatching {
                AppContainer.clearConversationUseCase(convId)
            }.onFailure { Logger.w(TAG, "清空会话失败", it) }
        }
    }

    fun refreshConversationsOnly() {
        viewModelScope.launch {
            // Failures are discarded without logging.
            runCatching { AppContainer.refreshConversationsUseCase() }
        }
    }

    private companion object {
        const val TAG = "ConvListVM"
        const val STOP_TIMEOUT_MS = 5_000L
    }
}

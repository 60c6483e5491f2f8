/*
 * Builds the create-group screen state by merging the repository's friend stream with five form
 * flows into one StateFlow, in which friends are filtered by the search keyword. Input handlers
 * write the form flows. create() checks the trimmed name, the selection and the in-flight flag,
 * then calls the group repository and either passes the new group id to a callback or sets an
 * error code. The friend list is refreshed once at construction, and a failed refresh is ignored.
 */
package com.lantezo.app.ui.feature.group

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.lantezo.app.core.common.ApiResult
import com.lantezo.app.core.common.Constants
import com.lantezo.app.core.common.ErrorCode
import com.lantezo.app.core.di.AppContainer
import com.lantezo.app.core.util.Logger
import com.lantezo.app.core.util.Pinyin
import com.lantezo.app.domain.model.User

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * 建群 ViewModel。
 *
 * 数据流：combine 合并好友列表与表单输入（群名/搜索词/已选成员/提交中/错误码）。
 */
class CreateGroupViewModel : ViewModel() {
    /**
     * Each field is one input to formFlow, so any write to them re-emits the combined UI state.
     */
    private val _name = MutableStateFlow("")
    private val _keyword = MutableStateFlow("")
    private val _selected = MutableStateFlow<Set<String>>(emptySet())
    private val _creating = MutableStateFlow(false)
    private val _error = MutableStateFlow<String?>(null)

    /** 用户输入合并流。 */
    private val formFlow: Flow<FormState> =
        combine(_name, _keyword, _selected, _creating, _error) { name, keyword, selectedIds, creating, errorCode ->
            FormState(name, keyword, selectedIds, creating, errorCode)
        }

    /**
     * Starts as an empty CreateGroupUiState and stops collecting upstream 5 seconds after the last
     * subscriber leaves, so a quick configuration change does not restart the friend stream.
     */
    val state: StateFlow<CreateGroupUiState> =
        combine(
            AppContainer.friendRepository.observeFriends(),
            formFlow,
        ) { friends, form ->
            CreateGroupUiState(
                name = form.name,
                friends = filterFriends(friends, form.keyword),
                keyword = form.keyword,
                selectedIds = form.selectedIds,
                creating = form.creating,
                errorCode = form.errorCode,
            )
        }.stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS),
            CreateGroupUiState(),
        )

    init {
        viewModelScope.launch {
            // A failed refresh is swallowed; the screen keeps showing whatever observeFriends
            // already emits.
            runCatching { AppContainer.friendRepository.refreshFriends() }
        }
    }

    fun onNameChange(value: String) {
        // Over-long input is cut to GROUP_NAME_MAX characters, and any earlier error is cleared so
        // a stale failure disappears as the user edits.
        _name.value = value.take(Constants.Limit.GROUP_NAME_MAX)
        _error.value = null
    }

    fun onKeywordChange(value: String) {
        _keyword.value = value
    }

    /**
     * Toggles membership: with {"a"}, toggling "a" gives {} and toggling "b" gives {"a", "b"}.
     */
    fun toggleMember(userId: String) {
        _selected.value =
            if (userId in _selected.value) _selected.value - userId else _selected.value + userId
    }

    fun create(onCreated: (groupId: String) -> Unit) {
        val name = _name.value.trim()
        // The name is validated after trimming, so "  " is rejected even though canSubmit is
        // computed on the untrimmed name.
        if (name.isEmpty() || _selected.value.isEmpty() || _creating.value) return
        // Set before launching, so a second tap while the request runs returns at the guard above.
        _creating.value = true
        viewModelScope.launch {
            // Any thrown exception becomes null here and shows the unknown-error code. The
            // selection is read when the coroutine runs.
            val r = runCatching { AppContainer.groupRepository.createGroup(name, _selected.value.toList()) }.getOrNull()
            _creating.value = false
            when (r) {
                is ApiResult.Success -> {
                    _error.value = null
                    onCreated(r.data.id)
                }
                is ApiResult.Failure -> {
                    // Only the code is logged and stored; the UI maps errorCode to a message.
                    Logger.w(TAG, "建群失败 code=${r.code}")
                    _error.value = r.code
                }
                null -> _error.value = ErrorCode.UNKNOWN
            }
        }
    }

    private fun filterFriends(
        friends: List<User>,
        keyword: String,
    ): List<User> {
        // A blank keyword returns the list in repository order; a non-blank keyword returns
        // matches sorted by display name.
        if (keyword.isBlank()) return friends
        val kw = keyword.lowercase()
        return friends.filter { user ->
            val nickname = if (user.nickname.isBlank()) user.username else user.nickname
            // A user matches on the lowercased display name, the username, or the pinyin initials
            // of the display name; if computing the initials throws, they count as no match.
            nickname.lowercase().contains(kw) ||
                user.username.lowercase().contains(kw) ||
                runCatching {
                    Pinyin.initials(nickname).lowercase()
                }.getOrDefault("").contains(kw)
        }.sortedBy { if (it.nickname.isBlank()) it.username else it.nickname }
    }

    companion object {
        private const val TAG = "CreateGroupVM"
        /** state 的 WhileSubscribed 停止超时。 */
        private const val STOP_TIMEOUT_MS = 5_000L
    }
}

/*
 * Merges the group profile, member list, a leaving flag and an error code into one screen state,
 * and runs invite, quit and rename actions for one group. Each action launches in viewModelScope,
 * wraps its repository call in runCatching, and writes any failure code into _error, which reaches
 * the UI through the combined state flow. A refresh starts as soon as the view model is built.
 */
package com.lantezo.app.ui.feature.group

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lantezo.app.core.common.ApiResult
import com.lantezo.app.core.common.ErrorCode
import com.lantezo.app.core.di.AppContainer
import com.lantezo.app.core.util.Logger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * 群聊信息 ViewModel：群资料（observeGroup）+ 成员（observeMembers）+ 自身是否群主的合并流，以及
 * 邀请 / 退出 / 改群名三类动作。
 */
@Suppress("PrivatePropertyName")
class GroupInfoViewModel(
    private val groupId: String,
) : ViewModel() {

    /**
     * Read once at construction, so selfIsOwner keeps comparing against this value even if the
     * session changes later.
     */
    private val selfUserId: String = AppContainer.sessionPrefs.userId.orEmpty()

    private val _leaving = MutableStateFlow(false)
    /**
     * Holds the last error code. Only a successful quit clears it back to null.
     */
    private val _error = MutableStateFlow<String?>(null)

    /**
     * combine emits only after all four sources have emitted once, and GroupInfoUiState() is shown
     * until then. selfIsOwner stays false while the group is null.
     */
    val state: StateFlow<GroupInfoUiState> = combine(
        AppContainer.groupRepository.observeGroup(groupId),
        AppContainer.groupRepository.observeMembers(groupId),
        _leaving,
        _error,
    ) { group, members, leaving, error ->
        GroupInfoUiState(
            group = group,
            members = members,
            selfIsOwner = group?.ownerId == selfUserId,
            leaving = leaving,
            errorCode = error,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), GroupInfoUiState())

    init {
        // Fetches fresh data when the screen opens, independent of whether anyone is collecting
        // state yet.
        refresh()
    }

    /** 拉取最新群资料与成员，失败时静默忽略。 */
    fun refresh() {
        // Any exception is swallowed, and the returned result is discarded, so an
        // ApiResult.Failure is not recorded either.
        viewModelScope.launch { runCatching { AppContainer.groupRepository.refreshGroupInfo(groupId) } }
    }

    /** 邀请新成员进群。成功后以服务端返回的整数回调 onDone，失败时记录错误码。 */
    fun invite(memberIds: List<String>, onDone: (Int) -> Unit = {}) {
        // An empty list returns without a request or an onDone call.
        if (memberIds.isEmpty()) return
        viewModelScope.launch {
            // A thrown exception becomes null and records the unknown-error code.
            val result = runCatching {
                AppContainer.groupRepository.inviteMembers(groupId, memberIds)
            }.getOrNull()
            when (result) {
                is ApiResult.Success -> onDone(result.data)
                is ApiResult.Failure -> _error.value = result.code
                null -> _error.value = ErrorCode.UNKNOWN
            }
        }
    }

    /**
     * 退出群聊。成功后刷新我的群列表并回调 [onLeft]；失败时记录错误码。
     */
    fun quitGroup(onLeft: () -> Unit) {
        // Setting the flag before launching makes a second call return early while the first quit
        // is still in flight.
        if (_leaving.value) return
        _leaving.value = true
        viewModelScope.launch {
            val result = runCatching { AppContainer.quitGroupUseCase(groupId) }.getOrNull()
            // Cleared before branching, so leaving ends up false for success, failure and a thrown
            // exception alike.
            _leaving.value = false
            when (result) {
                is ApiResult.Failure -> {
                    Logger.w(TAG, "退出群聊失败 code=${result.code}")
                    _error.value = result.code
                }
                is ApiResult.Success -> {
                    _error.value = null
                    // 刷新我的群列表；刷新失败不影响回调
                    runCatching { AppContainer.groupRepository.refreshMyGroups() }
                    // Runs only after refreshMyGroups has finished or failed.
                    onLeft()
                }
                null -> _error.value = ErrorCode.UNKNOWN
            }
        }
    }

    /** 修改群名：去除首尾空白后为空则忽略，失败时记录错误码。 */
    fun rename(newName: String) {
        val name = newName.trim()
        if (name.isEmpty()) return
        viewModelScope.launch {
            val result = runCatching {
                AppContainer.groupRepository.updateGroup(groupId, name)
            }.getOrNull()
            // Only a Failure records a code. Success and a thrown exception leave _error
            // unchanged.
            if (result is ApiResult.Failure) {
                Logger.w(TAG, "修改群名失败 code=${result.code}")
                _error.value = result.code
            }
        }
    }

    private companion object {
        const val TAG = "GroupInfoVM"

        /**
         * The combined upstream stays collected for 5,000 ms after the last subscriber leaves. A
         * subscriber that returns within that window reuses it without restarting the repository
         * flows.
         */
        const val STOP_TIMEOUT_MS = 5_000L
    }
}

/*
 * Backs a profile screen for either the signed-in user or another user, exposing one UI state flow
 * plus a separate stream of one-shot message resource ids. The state combines the repository's
 * observed user with three private flows (saving, error, relation); actions only write those
 * flows, and combine rebuilds the state. The state shows loading while the observed user is null.
 * Every action launches in viewModelScope and wraps its remote call in runCatching, so a thrown
 * exception becomes null and is handled apart from Success and Failure. A Failure stores its code
 * and emits its mapped message; a thrown call emits err_unknown and leaves the error untouched.
 */
package com.lantezo.app.ui.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lantezo.app.R
import com.lantezo.app.core.common.ApiResult
import com.lantezo.app.core.common.Constants
import com.lantezo.app.core.common.toUserMessageRes
import com.lantezo.app.core.di.AppContainer
import com.lantezo.app.core.util.Logger
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import java.io.File

/**
 * 个人资料（自己 / 他人）+ 自己资料编辑 + 注销 + 退出登录 + 加/删好友。
 * MVI：[state] 为唯一状态源。
 */
class ProfileViewModel(
    private val userId: String,
    private val isSelf: Boolean,
) : ViewModel() {

    /**
     * Also a reentrancy guard: save and changeAvatar return at once while it is true, so a double
     * tap never starts a second request.
     */
    private val saving = MutableStateFlow(false)
    /**
     * Code of the most recent Failure, surfaced as errorCode; it stays set until a later success
     * path clears it.
     */
    private val error = MutableStateFlow<String?>(null)

    /** 当前对象相对自己的关系；为 null 时按 friend(自己)/none(他人) 显示，init 中由远端刷新。 */
    private val relation = MutableStateFlow<String?>(null)

    /** 一次性用户消息（R.string 资源 id），Toast 提示，不污染粘性状态。 */
    private val _userMessageRes = MutableSharedFlow<Int>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /**
     * tryEmit never suspends here; with no replay, a message sent while nothing collects is lost,
     * and if two arrive before the collector reads, the older is dropped.
     */
    val userMessageRes: SharedFlow<Int> = _userMessageRes.asSharedFlow()

    /** 订阅仓库中该用户，并与保存状态、错误、关系合并。 */
    val state: StateFlow<ProfileUiState> = combine(
        AppContainer.userRepository.observeUser(userId),
        saving,
        error,
        relation,
    ) { user, savingFlag, err, rel ->
        ProfileUiState(
            user = user,
            loading = user == null,
            saving = savingFlag,
            errorCode = err,
            relation = rel ?: if (isSelf) "friend" else "none",
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS),
        initialValue = ProfileUiState(loading = true),
    )

    init {
        // 首次拉取远端用户信息并刷新 relation。
        if (userId.isNotBlank()) {
            // Runs once per ViewModel instance; a failed or thrown refresh is ignored, so relation
            // stays null and the state keeps the friend/none fallback.
            viewModelScope.launch {
                runCatching { AppContainer.userRepository.refreshUser(userId) }
                    .getOrNull()
                    ?.let { result ->
                        if (result is ApiResult.Success) {
                            // Only the relation is copied from the refresh result here.
                            relation.value = result.data.relation
                        }
                    }
            }
        }
    }

    /** 保存自己的资料（字段为空则不改）。 */
    fun save(nickname: String, bio: String) {
        if (!isSelf || saving.value) return
        saving.value = true
        viewModelScope.launch {
            val result = runCatching {
                // The nickname is truncated before the blank check, so a whitespace-only nickname
                // becomes null and is left unchanged; bio is passed untruncated.
                AppContainer.userRepository.updateMe(
                    nickname = nickname.take(Constants.Limit.NICKNAME_MAX).takeIf { it.isNotBlank() },
                    bio = bio.takeIf { it.isNotBlank() },
                )
            }.getOrNull()
            // Cleared before branching, so the guard lifts on every outcome, including a thrown
            // call.
            saving.value = false
            when (result) {
                is ApiResult.Success -> error.value = null
                is ApiResult.Failure -> {
                    Logger.w(TAG, "保存资料失败 code=${result.code}")
                    error.value = result.code
                    _userMessageRes.tryEmit(result.code.toUserMessageRes())
                }
                null -> _userMessageRes.tryEmit(R.string.err_unknown)
            }
        }
    }

    /** 发送好友申请；成功后本地将 relation 置为 requested。 */
    fun sendFriendRequest(message: String, onDone: () -> Unit = {}) {
        // With a blank id nothing is sent and onDone is never called.
        if (userId.isBlank()) return
        viewModelScope.launch {
            when (val result = runCatching { AppContainer.sendFriendRequestUseCase(userId, message) }.getOrNull()) {
                is ApiResult.Success -> {
                    error.value = null
                    // Set locally without refetching, so the state shows the request immediately;
                    // onDone runs only on this success path.
                    relation.value = "requested"
                    onDone()
                }
                is ApiResult.Failure -> {
                    Logger.w(TAG, "发送好友申请失败 code=${result.code}")
                    error.value = result.code
                    _userMessageRes.tryEmit(result.code.toUserMessageRes())
                }
                null -> _userMessageRes.tryEmit(R.string.err_unknown)
            }
        }
    }

    /** 删除好友（二次确认由 UI 负责）；成功后本地将 relation 置为 none。 */
    fun deleteFriend(onDone: () -> Unit = {}) {
        if (userId.isBlank()) return
        viewModelScope.launch {
            when (val result = runCatching { AppContainer.deleteFriendUseCase(userId) }.getOrNull()) {
                is ApiResult.Success -> {
                    // "none" matches the fallback used for other users when relation is null.
                    relation.value = "none"
                    onDone()
                }
                is ApiResult.Failure -> {
                    Logger.w(TAG, "删除好友失败 code=${result.code}")
                    error.value = result.code
                    _userMessageRes.tryEmit(result.code.toUserMessageRes())
                }
                null -> _userMessageRes.tryEmit(R.string.err_unknown)
            }
        }
    }

    /** 上传自定义头像 → 持久化关联 → 本地刷新。onDone(success) 回传结果。 */
    fun changeAvatar(file: File, mime: String, onDone: (Boolean) -> Unit = {}) {
        if (!isSelf || saving.value) return
        saving.value = true
        viewModelScope.launch {
            // The saving guard covers only this upload; it is cleared before applyAvatarKey and
            // the refresh run.
            val uploaded = runCatching { AppContainer.userApi.uploadAvatar(file, mime) }.getOrNull()
            saving.value = false
            if (uploaded is ApiResult.Success) {
                error.value = null
                val key = uploaded.data.key
                // A thrown applyAvatarKey counts as false and falls through to the remote refresh
                // below.
                val applied = runCatching { AppContainer.userRepository.applyAvatarKey(key) }.getOrDefault(false)
                if (applied) {
                    onDone(true)
                } else {
                    // 持久化关联失败时从远端刷新；刷新也失败则提示并回调 false。
                    val refreshed = runCatching { AppContainer.userRepository.refreshUser(userId) }.getOrNull()
                    // A successful refresh is reported as success even though the key was not
                    // applied locally.
                    if (refreshed is ApiResult.Success) onDone(true) else {
                        Logger.w(TAG, "头像已上传但本地更新失败 key=$key")
                        // If the refresh threw, refreshed is null and error is reset to null even though
                        // the user still gets a failure message.
                        error.value = (refreshed as? ApiResult.Failure)?.code
                        _userMessageRes.tryEmit(R.string.profile_avatar_failed)
                        onDone(false)
                    }
                }
            } else {
                // The Success arm is unreachable in this else branch and only keeps the when
                // exhaustive over ApiResult.
                when (uploaded) {
                    is ApiResult.Failure -> {
                        Logger.w(TAG, "更换头像失败 code=${uploaded.code}")
                        error.value = uploaded.code
                        _userMessageRes.tryEmit(uploaded.code.toUserMessageRes())
                    }
                    null -> _userMessageRes.tryEmit(R.string.err_unknown)
                    is ApiResult.Success -> Unit
                }
                // Reached for both a Failure and a thrown upload, so the caller always gets
                // exactly one callback.
                onDone(false)
            }
        }
    }

    /** 注销账号（二次确认由 UI 负责），成功后清端内状态。onDone(success) 回传结果。 */
    fun deleteAccount(onDone: (Boolean) -> Unit = {}) {
        if (!isSelf) return
        viewModelScope.launch {
            val result = runCatching { AppContainer.userApi.deleteAccount() }.getOrNull()
            when (result) {
                is ApiResult.Success -> {
                    error.value = null
                    // Any exception from local logout is swallowed; the account is already deleted
                    // remotely, so onDone(true) still follows.
                    runCatching { AppContainer.logoutUseCase() }
                    onDone(true)
                }
                is ApiResult.Failure -> {
                    Logger.w(TAG, "注销账号失败 code=${result.code}")
                    error.value = result.code
                    _userMessageRes.tryEmit(result.code.toUserMessageRes())
                    onDone(false)
                }
                null -> { _userMessageRes.tryEmit(R.string.err_unknown); onDone(false) }
            }
        }
    }

    /** 退出登录：本地清空，失败只记日志，随后回调 onDone。 */
    fun logout(onDone: () -> Unit = {}) {
        viewModelScope.launch {
            // Failures are only logged, and onDone runs afterwards in every case so the UI can
            // always leave the screen.
            runCatching { AppContainer.logoutUseCase() }
                .onFailure { Logger.w(TAG, "退出登录失败", it) }
            onDone()
        }
    }

    private companion object {
        const val TAG = "ProfileVM"
        /**
         * Keeps the combined upstream alive 5 s after the last collector leaves, so a brief gap
         * such as a configuration change does not restart observeUser.
         */
        const val STOP_TIMEOUT_MS = 5_000L
    }
}

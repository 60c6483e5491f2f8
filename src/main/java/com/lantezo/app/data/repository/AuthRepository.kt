/*
 * Manages the signed-in session: it calls AuthApi to register, log in, refresh, verify and log
 * out, and it stores tokens and user fields in SessionPrefs. Every state sent on authState is
 * built from those stored prefs, so each caller writes prefs before it publishes a state.
 * Refreshes run under one mutex, and both the startup restore and the external tokenRefresher
 * callback go through that lock. Network work is moved to Dispatchers.IO, but onAuthFailure and
 * the provider callbacks run on the caller's thread.
 */
package com.lantezo.app.data.repository

import com.lantezo.app.core.common.ApiResult
import com.lantezo.app.core.common.ErrorCode
import com.lantezo.app.core.util.Logger
import com.lantezo.app.data.local.prefs.SessionPrefs
import com.lantezo.app.data.remote.AuthApi
import com.lantezo.app.data.remote.model.AuthResultDto
import com.lantezo.app.data.remote.model.LoginReq
import com.lantezo.app.data.remote.model.RegisterReq
import com.lantezo.app.data.remote.model.UserDto
import com.lantezo.app.domain.model.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 认证仓库。
 *
 * 职责：
 * 1. 发出登录/注册/续期/登出请求；
 * 2. 把 token/user 持久化到 SessionPrefs；
 * 3. 续期 single-flight：[refreshMutex] 保证同一时刻只执行一次续期；
 * 4. 依据本地 token + 远端校验产出 [AuthState]，提供 [authState] 流。
 *
 * 另外提供 token、设备 ID、账号 ID、续期与鉴权失败的回调入口。
 */
class AuthRepository(
    private val prefs: SessionPrefs,
    private val api: AuthApi,
    private val scope: CoroutineScope,
    /**
     * 登出后的附加清理动作。
     *
     * 失败只记录日志，不影响登出主链。
     */
    private val onLogout: suspend () -> Unit = {},
    /**
     * 登录成功后的附加初始化动作，参数是当前已登录的 userId。
     */
    private val onLogin: suspend (userId: String) -> Unit = {},
) {
    private val tag = "AuthRepo"

    /** refresh single-flight，同一时刻只执行一次续期。 */
    private val refreshMutex = Mutex()

    // Starts as Unknown and stays that way until restoreSession, login, register, logout or
    // onAuthFailure runs. Only this class writes it.
    private val _authState = MutableStateFlow<AuthState>(AuthState.Unknown)
    /** 应用级登录态数据源。 */
    val authState: StateFlow<AuthState> = _authState.asStateFlow()

    // ---------------- 回调绑定点 ----------------

    /**
     * TokenProvider：同步读取当前 accessToken。
     */
    fun tokenProvider(): String? = prefs.accessToken

    /**
     * DeviceIdProvider：读取设备 ID。
     */
    fun deviceIdProvider(): String? = prefs.deviceId

    /**
     * OwnerIdProvider：返回当前账号的 userId（而非可修改的 username），无则为空串。
     */
    fun ownerIdProvider(): String = prefs.userId ?: ""

    /**
     * RefreshAccessToken：执行一次 single-flight 续期，
     * 成功返回 true，失败返回 false。
     */
    suspend fun tokenRefresher(): Boolean = refreshInternal()

    /**
     * OnAuthFailure：清理会话并切换到 LoggedOut。
     */
    suspend fun onAuthFailure() {
        Logger.w(tag, "鉴权失败，清理会话")
        // Prefs are wiped before LoggedOut is published, so observers that react to the new state
        // find no token left. Unlike logout, this path does not run onLogout and does not notify
        // the server.
        clearSession()
        _authState.value = AuthState.LoggedOut
    }

    // ---------------- 对外 API ----------------

    /**
     * 注册：成功后落库 token/user，切到 LoggedIn。返回 [ApiResult]。
     */
    suspend fun register(username: String, password: String, nickname: String): ApiResult<AuthState> =
        withContext(Dispatchers.IO) {
            // A failure is passed back unchanged, and neither prefs nor authState are touched.
            when (val result = api.register(RegisterReq(username, password, nickname))) {
                is ApiResult.Success -> {
                    persistAuth(result.data)
                    // This must follow persistAuth, because currentLoggedIn reads the prefs that
                    // were just written. If the response has no user, it shows the user fields
                    // stored earlier, or empty strings.
                    _authState.value = currentLoggedIn()
                    // 注册成功同样触发 onLogin 回调，回调失败忽略。
                    runCatching { onLogin(prefs.userId ?: "") }
                    ApiResult.Success(_authState.value)
                }
                is ApiResult.Failure -> result
            }
        }

    /**
     * 登录：成功后落库 token/user，切到 LoggedIn。
     */
    suspend fun login(username: String, password: String): ApiResult<AuthState> =
        withContext(Dispatchers.IO) {
            // Sends the stored deviceId, which may be null, together with the fixed DEVICE_NAME.
            when (val result = api.login(LoginReq(username, password, prefs.deviceId, DEVICE_NAME))) {
                is ApiResult.Success -> {
                    persistAuth(result.data)
                    _authState.value = currentLoggedIn()
                    // 登录成功后触发 onLogin 回调，回调失败忽略。
                    runCatching { onLogin(prefs.userId ?: "") }
                    ApiResult.Success(_authState.value)
                }
                is ApiResult.Failure -> result
            }
        }

    /**
     * 应用启动恢复会话：
     * - 无本地 token → LoggedOut；
     * - 有 token → 用 me 校验（成功则补齐 user）；
     * - 返回码 1003/1002 时续期一次后重试，重试失败则清理并 LoggedOut；
     * - 其他失败或续期失败时保留本地登录态。
     */
    suspend fun restoreSession(): AuthState = withContext(Dispatchers.IO) {
        if (!prefs.isLoggedIn) {
            _authState.value = AuthState.LoggedOut
            return@withContext AuthState.LoggedOut
        }
        var result = api.me()
        if (result is ApiResult.Failure) {
            // Only TOKEN_EXPIRED and UNAUTHORIZED lead to a refresh. Any other failure, such as a
            // network error, keeps the stored login without server confirmation, and onLogin is
            // not called.
            if (result.code != ErrorCode.TOKEN_EXPIRED && result.code != ErrorCode.UNAUTHORIZED) {
                _authState.value = currentLoggedIn()
                return@withContext _authState.value
            }
            // This waits on the same mutex as tokenRefresher, so a refresh already in progress
            // elsewhere finishes first.
            val refreshed = refreshInternal()
            if (refreshed) {
                // The retry happens only once. If this second me call fails with any code, it
                // falls into the Failure branch below and the session is cleared.
                result = api.me()
            } else {
                _authState.value = currentLoggedIn()
                return@withContext _authState.value
            }
        }
        // At this point result is either the first successful me response or the outcome of the
        // single retry.
        when (result) {
            is ApiResult.Success -> {
                // Updates the user fields from the server. onLogin runs only on this verified
                // path.
                persistUser(result.data.user)
                _authState.value = currentLoggedIn()
                runCatching { onLogin(prefs.userId ?: "") }
            }
            is ApiResult.Failure -> {
                clearSession()
                _authState.value = AuthState.LoggedOut
            }
        }
        _authState.value
    }

    /**
     * 主动登出：尽力通知服务端退出，再清理本地会话，切到 LoggedOut。
     * 服务端失败（网络等）也会清理本地会话。
     */
    suspend fun logout() = withContext(Dispatchers.IO) {
        // deviceId is read here, before clearSession wipes it.
        runCatching { api.logout(prefs.deviceId) }
            .onFailure { Logger.w(tag, "服务端登出失败（忽略）", it) }  // 即使服务端失败也要清理本地
        // The session is cleared first, so onLogout runs with no stored session, and LoggedOut is
        // published only after the cleanup returns.
        clearSession()
        runCatching { onLogout() }.onFailure { Logger.w(tag, "登出清理动作失败", it) }
        _authState.value = AuthState.LoggedOut
    }

    // ---------------- 内部实现 ----------------

    /**
     * 内部 refresh：互斥保护的单次续期。成功则落库新 token。
     */
    private suspend fun refreshInternal(): Boolean = refreshMutex.withLock {
        // The token is read inside the lock, so a coroutine that waited uses the token saved by
        // the previous holder rather than an old one.
        val refreshToken = prefs.refreshToken
        // With a null or blank refresh token, this returns false without a network call.
        if (refreshToken.isNullOrBlank()) return@withLock false
        when (val result = api.refresh(refreshToken)) {
            is ApiResult.Success -> {
                persistAuth(result.data)
                Logger.i(tag, "token 续期成功")
                true
            }
            is ApiResult.Failure -> {
                // A failed refresh does not clear the session; each caller decides what to do
                // next.
                Logger.w(tag, "token 续期失败 code=${result.code}")
                false
            }
        }
    }

    /** 把鉴权结果落库：token + 过期时间 + user。 */
    private fun persistAuth(dto: AuthResultDto) {
        prefs.accessToken = dto.accessToken
        prefs.refreshToken = dto.refreshToken
        // expiresIn 用秒换算为绝对毫秒时间戳；非正值则按 2 小时兜底。
        prefs.tokenExpiresAt = if (dto.expiresIn > 0) {
            // For example, expiresIn 3600 gives now + 3,600,000 ms, while 0 or a negative value
            // uses the 7,200,000 ms fallback.
            System.currentTimeMillis() + dto.expiresIn * 1000L
        } else {
            System.currentTimeMillis() + DEFAULT_EXPIRES_MS
        }
        // A null user leaves the stored user fields as they were.
        dto.user?.let { persistUser(it) }
    }

    private fun persistUser(user: UserDto) {
        prefs.userId = user.id
        prefs.username = user.username
        prefs.nickname = user.nickname
        prefs.avatarKey = user.avatarKey
    }

    private fun clearSession() {
        prefs.clear()
    }

    /** 从本地 prefs 组装当前 LoggedIn 状态（缺失字段以空串兜底）。 */
    private fun currentLoggedIn(): AuthState = AuthState.LoggedIn(
        user = User(
            id = prefs.userId ?: "",
            username = prefs.username ?: "",
            nickname = prefs.nickname ?: "",
            avatarKey = prefs.avatarKey,
            relation = "none",
        ),
    )

    companion object {
        // 2 × 60 × 60 × 1000 = 7,200,000 ms, which is two hours.
        private const val DEFAULT_EXPIRES_MS = 2 * 60 * 60 * 1000L
        private const val DEVICE_NAME = "Android"
    }
}

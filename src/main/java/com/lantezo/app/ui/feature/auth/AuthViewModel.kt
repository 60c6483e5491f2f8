/*
 * Holds the login or register form in one StateFlow and turns it into a use-case call. The field
 * setters cut input to length limits and clear earlier errors. submit() takes a snapshot and runs
 * validate() on it. Only when that passes does it mark submitting and launch the login or register
 * call that mode selects. The coroutine then records either success, after
 * AppContainer.onLoggedIn(), or the failure code. The UI must call consumeSuccess() once it has
 * handled success.
 */
package com.lantezo.app.ui.feature.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lantezo.app.core.common.ApiResult
import com.lantezo.app.core.common.Constants
import com.lantezo.app.core.di.AppContainer
import com.lantezo.app.core.util.Logger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 登录 / 注册共用 ViewModel（按 mode 区分）。
 *
 * submit() 先做本地字段校验，不通过则只设置 fieldError、不发请求；
 * 成功后置 success，失败时写入 errorCode。
 */
class AuthViewModel(private val mode: AuthMode) : ViewModel() {

    private val _uiState = MutableStateFlow(AuthUiState())
    val uiState: StateFlow<AuthUiState> = _uiState.asStateFlow()

    fun onUsernameChange(value: String) =
        update { it.copy(username = value.take(Constants.Limit.USERNAME_MAX), errorCode = "", fieldError = FieldError.NONE) }
    fun onPasswordChange(value: String) =
        update { it.copy(password = value.take(Constants.Limit.PASSWORD_MAX), errorCode = "", fieldError = FieldError.NONE) }
    /**
     * Unlike the other setters, this one leaves errorCode untouched.
     */
    fun onConfirmPasswordChange(value: String) =
        update { it.copy(confirmPassword = value.take(Constants.Limit.PASSWORD_MAX), fieldError = FieldError.NONE) }
    fun onNicknameChange(value: String) =
        update { it.copy(nickname = value.take(Constants.Limit.NICKNAME_MAX), errorCode = "", fieldError = FieldError.NONE) }

    /** success 被消费后调用，将其复位。 */
    fun consumeSuccess() = update { it.copy(success = false) }

    /** 提交登录或注册。失败在本 VM 内处理（更新 errorCode）；成功后置 success。 */
    fun submit() {
        val s = _uiState.value
        // A tap during an in-flight request is ignored, so a second tap does not start a second
        // call.
        if (s.submitting) return

        // 本地校验，不通过则不发请求。
        val localError = validate(s)
        if (localError != FieldError.NONE) {
            _uiState.value = s.copy(fieldError = localError)
            return
        }

        _uiState.value = s.copy(submitting = true, errorCode = "", fieldError = FieldError.NONE)
        viewModelScope.launch {
            // The call uses the snapshot s taken before launch, so edits made while submitting do
            // not change what is sent. Username and nickname are trimmed, but the password is sent
            // as typed.
            val username = s.username.trim()
            val result = when (mode) {
                AuthMode.LOGIN -> AppContainer.loginUseCase(username, s.password)
                AuthMode.REGISTER ->
                    AppContainer.registerUseCase(username, s.password, s.nickname.trim())
            }
            when (result) {
                is ApiResult.Success -> {
                    Logger.i(TAG, "auth 成功 mode=$mode")
                    AppContainer.onLoggedIn()
                    // This copies the current value rather than s, so edits typed during the
                    // request are kept.
                    _uiState.value = _uiState.value.copy(submitting = false, success = true)
                }
                is ApiResult.Failure -> {
                    Logger.w(TAG, "auth 失败 mode=$mode code=${result.code}")
                    _uiState.value = _uiState.value.copy(
                        submitting = false,
                        errorCode = result.code,
                    )
                }
            }
        }
    }

    private fun update(transform: (AuthUiState) -> AuthUiState) {
        _uiState.value = transform(_uiState.value)
    }

    private companion object {
        // 用户名：3–32 位字母、数字或下划线。
        val USERNAME_REGEX = Regex("^[A-Za-z0-9_]{3,32}$")
        const val TAG = "AuthVM"
    }

    /**
     * 本地表单校验。逐字段判定，返回首个命中的 FieldError（无→NONE）。
     */
    private fun validate(s: AuthUiState): FieldError {
        // Checks run in a fixed order and the first hit wins. For example, username "ab" with an
        // empty password yields USERNAME_FORMAT, not PASSWORD_EMPTY.
        val username = s.username.trim()
        if (username.isEmpty()) return FieldError.USERNAME_EMPTY
        // The regex is matched against the trimmed name, so "  bob_1 " passes and "bob 1" fails.
        if (!USERNAME_REGEX.matches(username)) return FieldError.USERNAME_FORMAT
        if (s.password.isEmpty()) return FieldError.PASSWORD_EMPTY
        if (s.password.length < Constants.Limit.PASSWORD_MIN) return FieldError.PASSWORD_TOO_SHORT
        // Confirmation and nickname are only checked in REGISTER mode; LOGIN ignores them.
        if (mode == AuthMode.REGISTER) {
            if (s.confirmPassword != s.password) return FieldError.PASSWORD_MISMATCH
            if (s.nickname.trim().isEmpty()) return FieldError.NICKNAME_EMPTY
        }
        return FieldError.NONE
    }
}

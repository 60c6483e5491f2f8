/*
 * Draws the shared login and registration forms and passes their input to an AuthViewModel.
 * LoginScreen and RegisterScreen pick a mode and delegate to AuthScreen. AuthScreen gets one view
 * model per mode, collects its uiState and shows title, fields, error line, submit button,
 * mode-switch link and server address from that state. Each text change and the submit tap go
 * straight back to the view model. Once the state reports success, the screen calls consumeSuccess
 * and then the caller's onSuccess.
 */
package com.lantezo.app.ui.feature.auth

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.lantezo.app.R
import com.lantezo.app.core.common.toUserMessageRes
import com.lantezo.app.core.di.AppContainer
import com.lantezo.app.ui.glass.GlassBackdrop
import com.lantezo.app.ui.glass.GlassPrimaryButton
import com.lantezo.app.ui.glass.GlassTextField
import com.lantezo.app.ui.theme.AccentBlue
import com.lantezo.app.ui.theme.Dimens
import com.lantezo.app.ui.theme.statusError
import com.lantezo.app.ui.theme.textPrimaryColor

/**
 * 登录屏：标题 + 副标题、用户名 / 密码、错误一行、主按钮、切换到注册的链接，底部显示服务器地址。
 */
@Composable
fun LoginScreen(
    onSuccess: () -> Unit,
    onGoRegister: () -> Unit,
) = AuthScreen(mode = AuthMode.LOGIN, onSuccess = onSuccess, onSwitchMode = onGoRegister)

/**
 * 注册屏：用户名 / 密码 / 确认密码 / 昵称。底部链接跳回登录。
 */
@Composable
fun RegisterScreen(
    onSuccess: () -> Unit,
    onBack: () -> Unit,
) = AuthScreen(mode = AuthMode.REGISTER, onSuccess = onSuccess, onSwitchMode = onBack)

/** 两个屏幕共用 scaffold。 */
@Composable
private fun AuthScreen(
    mode: AuthMode,
    onSuccess: () -> Unit,
    onSwitchMode: () -> Unit,
) {
    // The key is built from the enum name, so LOGIN gives "auth_login" and REGISTER gives
    // "auth_register". Each mode then gets its own slot in the current ViewModelStoreOwner.
    val vmKey = "auth_${mode.name.lowercase()}"
    // 每种模式各自一个 ViewModel 实例，由 key 区分
    val factory = remember(vmKey) {
        // The factory always builds AuthViewModel(mode) and ignores modelClass. It is remembered
        // per key, so recompositions reuse the same factory object.
        object : ViewModelProvider.Factory {
            /**
             * The cast is unchecked because create must return the caller's T. The only request
             * here is for AuthViewModel.
             */
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = AuthViewModel(mode) as T
        }
    }
    // viewModel returns the instance already stored under vmKey when there is one. The factory
    // runs only when nothing is stored yet, so typed fields live as long as that owner.
    val vm: AuthViewModel = viewModel(
        key = vmKey,
        factory = factory,
    )
    // Collection follows the lifecycle and pauses while the screen is below STARTED. The delegate
    // re-reads the latest AuthUiState on every recomposition.
    val state by vm.uiState.collectAsStateWithLifecycle()

    // The effect is keyed on state.success, so it restarts only when the flag changes, not on
    // every keystroke.
    LaunchedEffect(state.success) {
        if (state.success) {
            // consumeSuccess is called before onSuccess, so the view model hears about it while
            // this screen is still composed.
            vm.consumeSuccess()
            onSuccess()
        }
    }

    val isRegister = mode == AuthMode.REGISTER

    // The column scrolls and applies imePadding, so the submit button can still be reached when
    // the keyboard covers the lower part of the screen.
    GlassBackdrop {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Dimens.spaceHuge, vertical = Dimens.spaceHuge),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            // ── 标题 ────────────────────────────────
            Text(
                text = if (isRegister) stringResource(R.string.auth_register_title)
                else stringResource(R.string.auth_login_title),
                color = textPrimaryColor(),
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold,
            )
            // The subtitle uses the same primary colour at 60% alpha, so it reads as secondary to
            // the title.
            Text(
                text = if (isRegister) "创建账号开始聊天（用 3-20 位字母数字下划线）"
                else "欢迎回来，输入账号密码继续",
                modifier = Modifier.padding(top = Dimens.spaceS),
                color = textPrimaryColor().copy(alpha = 0.6f),
                fontSize = 13.sp,
            )

            Spacer(Modifier.height(Dimens.spaceHuge))

            // ── 表单字段 ──────────────────────────────
            AuthFormFields(
                state = state,
                showNickname = isRegister,
                showConfirmPassword = isRegister,
                onUsername = vm::onUsernameChange,
                onPassword = vm::onPasswordChange,
                onConfirmPassword = vm::onConfirmPasswordChange,
                onNickname = vm::onNicknameChange,
            )

            // The error line exists only when errorCode has non-blank text. The code is turned
            // into a string resource by toUserMessageRes, so the raw code is never shown.
            if (state.errorCode.isNotBlank()) {
                Spacer(Modifier.height(Dimens.spaceM))
                Text(
                    text = stringResource(state.errorCode.toUserMessageRes()),
                    modifier = Modifier.fillMaxWidth(),
                    color = statusError,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Start,
                )
            }

            Spacer(Modifier.height(Dimens.spaceXXL))

            // ── 主按钮 ────────────────────────────────
            GlassPrimaryButton(
                text = when {
                    // Submitting is checked before mode, so both modes show a progress label while
                    // a request runs. For example, submitting with isRegister true gives
                    // auth_registering, and submitting in login mode falls to auth_logging_in.
                    state.submitting && isRegister -> stringResource(R.string.auth_registering)
                    state.submitting -> stringResource(R.string.auth_logging_in)
                    isRegister -> stringResource(R.string.auth_register_submit)
                    else -> stringResource(R.string.auth_login_submit)
                },
                onClick = vm::submit,
                enabled = !state.submitting,
                loading = state.submitting,
                modifier = Modifier.fillMaxWidth(),
            )

            Spacer(Modifier.height(Dimens.spaceL))

            // ── 切换链接 ──────────────────────────────
            SwitchModeLink(isRegister = isRegister, onClick = onSwitchMode)

            Spacer(Modifier.height(Dimens.spaceXXL))

            // ── 服务器地址放在最下面、字号小 ──
            ServerHint()
        }
    }
}

/**
 * A full-width tappable row that leads to the other auth screen. The rounded clip also bounds the
 * click ripple.
 */
@Composable
private fun SwitchModeLink(isRegister: Boolean, onClick: () -> Unit) {
    // The link always names the opposite mode: the register screen links to login, and the login
    // screen links to register.
    val textRes = if (isRegister) R.string.auth_go_login else R.string.auth_go_register
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(vertical = Dimens.spaceM),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = stringResource(textRes),
            color = AccentBlue,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Renders the input fields and maps the single state.fieldError to inline errors. Because each
 * field tests different FieldError values, at most one field shows an error at a time.
 */
@Composable
private fun AuthFormFields(
    state: AuthUiState,
    showNickname: Boolean,
    showConfirmPassword: Boolean,
    onUsername: (String) -> Unit,
    onPassword: (String) -> Unit,
    onConfirmPassword: (String) -> Unit,
    onNickname: (String) -> Unit,
) {
    // The username field flags two cases, empty and bad format, and shows the matching message
    // text; any other fieldError leaves it plain.
    GlassTextField(
        value = state.username,
        onValueChange = onUsername,
        placeholder = stringResource(R.string.auth_username),
        isError = state.fieldError == FieldError.USERNAME_EMPTY ||
            state.fieldError == FieldError.USERNAME_FORMAT,
        errorText = when (state.fieldError) {
            FieldError.USERNAME_EMPTY -> stringResource(R.string.auth_err_username_empty)
            FieldError.USERNAME_FORMAT -> stringResource(R.string.auth_err_username_format)
            else -> null
        },
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Text,
            imeAction = ImeAction.Next,
        ),
    )
    Spacer(Modifier.height(Dimens.spaceM))

    // The password field is masked. Its error covers an empty password and one that is too short.
    GlassTextField(
        value = state.password,
        onValueChange = onPassword,
        placeholder = stringResource(R.string.auth_password),
        isPassword = true,
        isError = state.fieldError == FieldError.PASSWORD_EMPTY ||
            state.fieldError == FieldError.PASSWORD_TOO_SHORT,
        errorText = when (state.fieldError) {
            FieldError.PASSWORD_EMPTY -> stringResource(R.string.auth_err_password_empty)
            FieldError.PASSWORD_TOO_SHORT -> stringResource(R.string.auth_err_password_too_short)
            else -> null
        },
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Password,
            imeAction = if (showConfirmPassword) ImeAction.Next else ImeAction.Done,
        ),
    )

    // Confirm password appears only in register mode. It is the only field that reports
    // PASSWORD_MISMATCH.
    if (showConfirmPassword) {
        Spacer(Modifier.height(Dimens.spaceM))
        GlassTextField(
            value = state.confirmPassword,
            onValueChange = onConfirmPassword,
            placeholder = stringResource(R.string.auth_confirm_password),
            isPassword = true,
            isError = state.fieldError == FieldError.PASSWORD_MISMATCH,
            errorText = if (state.fieldError == FieldError.PASSWORD_MISMATCH)
                stringResource(R.string.auth_err_password_mismatch) else null,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Next,
            ),
        )
    }

    // The nickname field comes last in register mode, which is why it uses ImeAction.Done. It
    // flags only NICKNAME_EMPTY.
    if (showNickname) {
        Spacer(Modifier.height(Dimens.spaceM))
        GlassTextField(
            value = state.nickname,
            onValueChange = onNickname,
            placeholder = stringResource(R.string.auth_nickname),
            isError = state.fieldError == FieldError.NICKNAME_EMPTY,
            errorText = if (state.fieldError == FieldError.NICKNAME_EMPTY)
                stringResource(R.string.auth_err_nickname_empty) else null,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Text,
                imeAction = ImeAction.Done,
            ),
        )
    }
}

@Composable
private fun ServerHint() {
    // The base URL is read from AppContainer's server config each time ServerHint composes. It is
    // shown small and at 40% alpha at the foot of the form.
    val url = AppContainer.serverConfig.currentBaseUrl()
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "服务器：$url",
            color = textPrimaryColor().copy(alpha = 0.4f),
            fontSize = 11.sp,
            textAlign = TextAlign.Center,
        )
    }
}

package com.lantezo.app.ui.feature.auth

/** 认证页表单状态。 */
data class AuthUiState(
    val username: String = "",
    val password: String = "",
    val confirmPassword: String = "",
    val nickname: String = "",
    val submitting: Boolean = false,
    /** 上次提交失败的错误码；空串表示无错误。 */
    val errorCode: String = "",
    /** 本地表单校验命中的字段问题；NONE 表示无问题。 */
    val fieldError: FieldError = FieldError.NONE,
    /** 提交成功（登录/注册）后置 true，随后由 consumeSuccess() 复位。 */
    val success: Boolean = false,
)

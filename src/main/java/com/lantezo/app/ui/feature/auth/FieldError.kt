/*
 * Lists the local form problems that AuthViewModel.validate() reports, one at a time.
 */
package com.lantezo.app.ui.feature.auth

/** 表单字段问题；NONE 表示无问题。 */
enum class FieldError {
    NONE,
    USERNAME_EMPTY,
    USERNAME_FORMAT,
    PASSWORD_EMPTY,
    PASSWORD_TOO_SHORT,
    PASSWORD_MISMATCH,
    NICKNAME_EMPTY,
}

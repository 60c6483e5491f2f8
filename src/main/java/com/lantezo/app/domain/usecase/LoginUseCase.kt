/*
 * Logs in with a username and password by delegating to AuthRepository.
 */
package com.lantezo.app.domain.usecase

import com.lantezo.app.data.repository.AuthRepository

/** 用户名 + 密码登录。 */
class LoginUseCase(private val repo: AuthRepository) {
    suspend operator fun invoke(username: String, password: String) = repo.login(username, password)
}

/*
 * Registers an account by passing the three given values straight to AuthRepository.register.
 */
package com.lantezo.app.domain.usecase

import com.lantezo.app.core.common.ApiResult
import com.lantezo.app.data.repository.AuthRepository
import com.lantezo.app.data.repository.AuthState

/**
 * No trimming or validation of username, password or nickname happens here, and the resulting
 * AuthState comes back wrapped in ApiResult.
 */
class RegisterUseCase(private val repo: AuthRepository) {
    suspend operator fun invoke(
        username: String,
        password: String,
        nickname: String,
    ): ApiResult<AuthState> = repo.register(username, password, nickname)
}

/*
 * Restores a saved login session through AuthRepository and returns the resulting AuthState.
 */
package com.lantezo.app.domain.usecase

import com.lantezo.app.data.repository.AuthRepository
import com.lantezo.app.data.repository.AuthState

/** 恢复会话。 */
class AutoLoginUseCase(private val repo: AuthRepository) {
    suspend operator fun invoke(): AuthState = repo.restoreSession()
}

/*
 * Ends the current session by calling AuthRepository.logout.
 */
package com.lantezo.app.domain.usecase

import com.lantezo.app.data.repository.AuthRepository

class LogoutUseCase(private val repo: AuthRepository) {
    suspend operator fun invoke() {
        repo.logout()
    }
}

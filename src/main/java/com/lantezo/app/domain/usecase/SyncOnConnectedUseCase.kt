/*
 * Suspends the caller until SyncRepository.syncOnConnected finishes and exposes no result value of
 * its own.
 */
package com.lantezo.app.domain.usecase

import com.lantezo.app.data.repository.SyncRepository

/**
 * 连接建立后执行一次同步。
 */
class SyncOnConnectedUseCase(private val repo: SyncRepository) {
    suspend operator fun invoke() {
        repo.syncOnConnected()
    }
}

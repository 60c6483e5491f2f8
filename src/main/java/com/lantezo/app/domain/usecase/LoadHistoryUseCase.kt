package com.lantezo.app.domain.usecase

import com.lantezo.app.data.repository.MessageRepository

class LoadHistoryUseCase(private val repo: MessageRepository) {
    /**
     * When omitted, beforeSeq is null and limit is 20; both are forwarded as is.
     */
    suspend operator fun invoke(convId: String, beforeSeq: Long? = null, limit: Int = 20) =
        repo.loadHistory(convId, beforeSeq, limit)
}

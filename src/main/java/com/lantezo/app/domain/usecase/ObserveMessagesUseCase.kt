/*
 * Wraps MessageRepository.observeMessages so callers get a bounded message stream for one
 * conversation.
 */
package com.lantezo.app.domain.usecase

import com.lantezo.app.data.repository.MessageRepository
import com.lantezo.app.domain.model.Message
import kotlinx.coroutines.flow.Flow

/**
 * 订阅会话内消息的 Flow，条数由 limit 限定。
 */
class ObserveMessagesUseCase(private val repo: MessageRepository) {
    /**
     * Calling with only convId uses a limit of 50; no bound is checked here, so zero or negative
     * limits reach the repository unchanged.
     */
    operator fun invoke(convId: String, limit: Int = 50): Flow<List<Message>> =
        repo.observeMessages(convId, limit)
}

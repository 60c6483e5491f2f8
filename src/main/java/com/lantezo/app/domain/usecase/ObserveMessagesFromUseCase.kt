/*
 * Forwards convId and fromSeq unchanged to MessageRepository.observeFrom; nothing checks fromSeq
 * here, so a negative or large value is passed on as given.
 */
package com.lantezo.app.domain.usecase

import com.lantezo.app.data.repository.MessageRepository
import com.lantezo.app.domain.model.Message
import kotlinx.coroutines.flow.Flow

/** 订阅会话内从 fromSeq 起的消息区间。 */
class ObserveMessagesFromUseCase(private val repo: MessageRepository) {
    operator fun invoke(convId: String, fromSeq: Long): Flow<List<Message>> =
        repo.observeFrom(convId, fromSeq)
}

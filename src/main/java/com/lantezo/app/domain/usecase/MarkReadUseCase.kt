/*
 * Marks a conversation as read up to the given sequence number via MessageRepository.
 */
package com.lantezo.app.domain.usecase

import com.lantezo.app.data.repository.MessageRepository

class MarkReadUseCase(private val repo: MessageRepository) {
    suspend operator fun invoke(convId: String, upToSeq: Long) {
        repo.markRead(convId, upToSeq)
    }
}

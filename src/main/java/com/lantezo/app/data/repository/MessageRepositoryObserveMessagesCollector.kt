package com.lantezo.app.data.repository

import com.lantezo.app.data.local.entity.MessageEntity
import com.lantezo.app.domain.model.Message
import com.lantezo.app.domain.model.toDomain
import kotlinx.coroutines.flow.FlowCollector

/**
 * Converts every emitted entity list to domain messages before passing it downstream unchanged in
 * order.
 */
class MessageRepositoryObserveMessagesCollector(
    private val downstream: FlowCollector<List<Message>>
) : FlowCollector<List<MessageEntity>> {
    override suspend fun emit(value: List<MessageEntity>) {
        downstream.emit(value.map { it.toDomain() })
    }
}

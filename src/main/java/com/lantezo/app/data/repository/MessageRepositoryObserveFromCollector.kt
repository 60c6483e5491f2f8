package com.lantezo.app.data.repository

import com.lantezo.app.data.local.entity.MessageEntity
import com.lantezo.app.domain.model.Message
import com.lantezo.app.domain.model.toDomain
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each entity list to domain messages and forwards it, one emission per source emission.
 */
class MessageRepositoryObserveFromCollector(
    private val downstream: FlowCollector<List<Message>>
) : FlowCollector<List<MessageEntity>> {
    override suspend fun emit(value: List<MessageEntity>) {
        downstream.emit(value.map { it.toDomain() })
    }
}

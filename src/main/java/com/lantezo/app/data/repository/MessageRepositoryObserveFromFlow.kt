/*
 * Presents an entity-list flow as a domain-message flow: collecting it collects the source and
 * routes every list through MessageRepositoryObserveFromCollector, so mapping runs per emission.
 */
package com.lantezo.app.data.repository

import com.lantezo.app.data.local.entity.MessageEntity
import com.lantezo.app.domain.model.Message
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class MessageRepositoryObserveFromFlow(
    private val source: Flow<List<MessageEntity>>
) : Flow<List<Message>> {
    override suspend fun collect(collector: FlowCollector<List<Message>>) {
        source.collect(MessageRepositoryObserveFromCollector(collector))
    }
}

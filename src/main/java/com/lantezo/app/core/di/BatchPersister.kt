/*
 * Passes the received list to persistBatch unchanged, including an empty list, and suspends until
 * persistence returns.
 */
package com.lantezo.app.core.di

import com.lantezo.app.data.remote.model.MessageDto
import com.lantezo.app.data.repository.MessageRepository

/**
 * 将收到的一批消息交给 MessageRepository 持久化。
 */
internal class BatchPersister(private val messageRepo: MessageRepository) {
    suspend operator fun invoke(messages: List<MessageDto>) {
        messageRepo.persistBatch(messages)
    }
}

/*
 * Sends a text message and returns the resulting Message directly instead of an ApiResult, so
 * errors are not wrapped here.
 */
package com.lantezo.app.domain.usecase

import com.lantezo.app.data.repository.MessageRepository
import com.lantezo.app.domain.model.Message

/**
 * 发送文本消息。
 */
class SendTextMessageUseCase(private val repo: MessageRepository) {
    /**
     * With the defaults, the message has no reply target and an empty mentions list.
     */
    suspend operator fun invoke(
        convId: String,
        text: String,
        replyToSeq: Long? = null,
        mentions: List<String> = emptyList(),
    ): Message = repo.sendText(convId, text, replyToSeq, mentions)
}

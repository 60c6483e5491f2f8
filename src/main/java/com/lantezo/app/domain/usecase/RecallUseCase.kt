/*
 * Recalls one message, identified by conversation id and sequence number, by suspending on
 * MessageRepository.recall and returning its result unchanged.
 */
package com.lantezo.app.domain.usecase

import com.lantezo.app.core.common.ApiResult
import com.lantezo.app.data.repository.MessageRepository

/** 撤回消息。 */
class RecallUseCase(private val repo: MessageRepository) {
    suspend operator fun invoke(convId: String, seq: Long): ApiResult<Unit> =
        repo.recall(convId, seq)
}

/*
 * Retries a send using only the client-side message id; the repository decides which stored
 * message and payload that id refers to.
 */
package com.lantezo.app.domain.usecase

import com.lantezo.app.core.common.ApiResult
import com.lantezo.app.data.repository.MessageRepository

/** 按 clientMsgId 重试发送。 */
class ResendUseCase(private val repo: MessageRepository) {
    suspend operator fun invoke(clientMsgId: String): ApiResult<Unit> =
        repo.resend(clientMsgId)
}

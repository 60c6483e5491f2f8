/*
 * Loads a page of a conversation's message history before an optional sequence number, with the
 * page size defaulting to the shared constant.
 */
package com.lantezo.app.domain.usecase

import com.lantezo.app.core.common.Constants
import com.lantezo.app.data.repository.MessageRepository

class LoadHistoryUseCase(private val repo: MessageRepository) {
    suspend operator fun invoke(convId: String, beforeSeq: Long? = null, limit: Int = Constants.Page.MESSAGE_PAGE_SIZE) =
        repo.loadHistory(convId, beforeSeq, limit)
}

/*
 * Runs a suspending refresh of the conversation list and returns ConversationRepository's
 * ApiResult<Int>, whose Int meaning is defined there.
 */
package com.lantezo.app.domain.usecase

import com.lantezo.app.core.common.ApiResult
import com.lantezo.app.data.repository.ConversationRepository

/**
 * 手动刷新会话列表。
 */
class RefreshConversationsUseCase(private val repo: ConversationRepository) {
    suspend operator fun invoke(): ApiResult<Int> = repo.refresh()
}

/*
 * Wipes one conversation both from the local message store and through the conversation
 * repository.
 */
package com.lantezo.app.domain.usecase

import com.lantezo.app.core.util.Logger
import com.lantezo.app.data.repository.ConversationRepository
import com.lantezo.app.data.repository.MessageRepository

/**
 * 清空聊天记录并删除该会话。
 *
 * 顺序：先清本地，再调服务端删除会话（best-effort）。
 * 服务端失败只记录日志，不影响本地结果。
 */
class ClearConversationUseCase(
    private val repo: MessageRepository,
    private val conversationRepo: ConversationRepository,
) {
    suspend operator fun invoke(convId: String) {
        // 本地优先：清消息
        repo.clearConversation(convId)
        // If the local clear throws, the exception reaches the caller and this server call never
        // runs.
        runCatching { conversationRepo.deleteConversation(convId) }
            .onFailure { Logger.w("ClearConvUC", "服务端删除会话失败 convId=$convId", it) }
    }
}

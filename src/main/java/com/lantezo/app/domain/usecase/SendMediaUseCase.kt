/*
 * Sends a local file as a media message by forwarding all ten arguments to
 * MessageRepository.sendMedia in the same order.
 */
package com.lantezo.app.domain.usecase

import com.lantezo.app.core.common.ApiResult
import com.lantezo.app.data.repository.MessageRepository
import com.lantezo.app.data.repository.UploadProgress
import com.lantezo.app.domain.model.Message

/**
 * 发送媒体消息：参数原样交给 MessageRepository。
 */
class SendMediaUseCase(private val repo: MessageRepository) {
    /**
     * Only conversation id, file URI, MIME and type are required; reply target, duration, cover
     * key, width, height and onProgress default to null, onProgress receives UploadProgress values
     * whenever the repository calls it, and the sent Message comes back inside ApiResult.
     */
    suspend operator fun invoke(
        conversationId: String,
        localFileUri: String,
        mime: String,
        type: String,
        replyToSeq: Long? = null,
        durationMs: Long? = null,
        coverKey: String? = null,
        width: Int? = null,
        height: Int? = null,
        onProgress: ((UploadProgress) -> Unit)? = null,
    ): ApiResult<Message> =
        repo.sendMedia(conversationId, localFileUri, mime, type, replyToSeq, durationMs, coverKey, width, height, onProgress)
}

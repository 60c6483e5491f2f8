/*
 * Saves remote messages for the current owner and returns the count of new entities queued for
 * insert.
 */
package com.lantezo.app.data.repository

import com.lantezo.app.data.local.entity.MessageEntity
import com.lantezo.app.data.remote.model.MessageDto
import com.lantezo.app.domain.model.toEntity

private suspend fun MessageRepository.persistBatch(list: List<MessageDto>): Int {
    if (list.isEmpty()) return 0
    val owner = requireOwner()
    val selfId = selfIdProvider()
    val entities = ArrayList<MessageEntity>(list.size)
    for (dto in list) {
        val isSelf = dto.senderId == selfId
        val cmid = dto.clientMsgId
        // Own messages already stored by client id get applyAck with the server seq, msgId and
        // createdAt instead of a new row.
        if (isSelf && !cmid.isNullOrBlank()) {
            val existing = messageDao.findByClientMsgId(owner, cmid)
            if (existing != null) {
                applyAck(cmid, dto.seq, dto.msgId, dto.createdAt)
                continue
            }
        }
        entities.add(dto.toEntity(owner, isSelf))
    }
    messageDao.insertAllIgnore(entities)
    // Bumps the conversation once, from the batch's highest-seq DTO, acked ones included.
    list.maxByOrNull { it.seq }?.let { bumpConversationFromDto(it, it.senderId == selfId) }
    return entities.size
}

/*
 * Keeps a per-owner local cache of conversations in step with the server and exposes it as flows.
 * The observe methods read only the DAO and map rows to domain models. refresh pulls a page from
 * the API and upserts it. deleteConversation removes the local row only after the server call
 * succeeds. Each method reads the owner from ownerIdProvider when it is called.
 */
package com.lantezo.app.data.repository

import com.lantezo.app.core.common.ApiResult
import com.lantezo.app.core.util.Logger
import com.lantezo.app.data.local.dao.ConversationDao
import com.lantezo.app.data.remote.MessageApi
import com.lantezo.app.domain.model.Conversation
import com.lantezo.app.domain.model.toDomain
import com.lantezo.app.domain.model.toEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * 会话列表仓库：增量拉取 + 本地缓存。
 */
class ConversationRepository(
    private val api: MessageApi,
    private val conversationDao: ConversationDao,
    private val ownerIdProvider: () -> String
) {
    private val tag = "ConvRepo"

    /**
     * The owner is read once, when the flow is built, so a flow keeps following that owner after a
     * switch; callers must subscribe again to follow a new owner.
     */
    fun observeConversations(): Flow<List<Conversation>> =
        conversationDao.observeList(ownerIdProvider()).map { list -> list.map { it.toDomain() } }

    fun observeConversation(convId: String): Flow<Conversation?> =
        conversationDao.observe(ownerIdProvider(), convId).map { it?.toDomain() }

    fun observeTotalUnread(): Flow<Int> =
        conversationDao.observeTotalUnread(ownerIdProvider())

    /**
     * updatedAfter goes to the API unchanged. The success value is the number of rows written,
     * including rows whose data did not change.
     */
    suspend fun refresh(updatedAfter: Long? = null): ApiResult<Int> = withContext(Dispatchers.IO) {
        val owner = ownerIdProvider()
        // A blank owner fails here, before any network call.
        if (owner.isBlank()) return@withContext ApiResult.Failure("NO_OWNER", "未登录")
        when (val resp = api.conversations(updatedAfter)) {
            is ApiResult.Success -> {
                // Rows take the owner read at the start; an empty page upserts nothing and returns
                // 0. Pin, mute and draft live only on this device, so a row already here keeps them.
                val entities = resp.data.items.map { dto ->
                    val local = conversationDao.observe(owner, dto.convId).first()
                    // dto.toEntity supplies the server fields, and copy then overlays only the
                    // three local fields. Example: a local row with pinned=true stays pinned even
                    // though the server row says otherwise.
                    val row = dto.toEntity(owner)
                    local?.let { row.copy(draft = it.draft, pinned = it.pinned, muted = it.muted) } ?: row
                }
                // All merged rows are written in one upsertAll after every local lookup is done.
                conversationDao.upsertAll(entities)
                Logger.i(tag, "会话列表刷新 ${entities.size} 条")
                ApiResult.Success(entities.size)
            }
            is ApiResult.Failure -> resp
        }
    }

    /**
     * Unlike refresh, this does not check for a blank owner.
     */
    suspend fun clearUnread(convId: String) {
        withContext(Dispatchers.IO) { conversationDao.clearUnread(ownerIdProvider(), convId) }
    }

    suspend fun saveDraft(convId: String, draft: String) {
        withContext(Dispatchers.IO) { conversationDao.saveDraft(ownerIdProvider(), convId, draft) }
    }

    suspend fun setMuted(convId: String, muted: Boolean) {
        withContext(Dispatchers.IO) { conversationDao.setMuted(ownerIdProvider(), convId, muted) }
    }

    suspend fun setPinned(convId: String, pinned: Boolean) {
        withContext(Dispatchers.IO) { conversationDao.setPinned(ownerIdProvider(), convId, pinned) }
    }

    suspend fun deleteConversation(convId: String): ApiResult<Unit> = withContext(Dispatchers.IO) {
        val owner = ownerIdProvider()
        if (owner.isBlank()) return@withContext ApiResult.Failure("NO_OWNER", "未登录")
        when (val resp = api.deleteConversation(convId)) {
            is ApiResult.Success -> {
                // This is reached only on server success. On failure the local row is kept and the
                // server's Failure is returned as it is.
                conversationDao.delete(owner, convId)
                Logger.i(tag, "删除会话 $convId")
                ApiResult.Success(Unit)
            }
            is ApiResult.Failure -> resp
        }
    }
}

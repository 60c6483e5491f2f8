/*
 * Runs the sync that follows a connection over the WebSocket client, and tracks the highest
 * message sequence stored so far. syncOnConnected holds a mutex while it pages offline messages,
 * requests conversations and contacts, and then copies the local max seq into prefs. Inbound sync
 * batches arrive separately through onSyncBatchInbound, which hands the messages to the callback,
 * raises the saved lastSeq and sends an ack. The saved lastSeq and the DAO's max seq decide where
 * the next offline sync starts.
 */
package com.lantezo.app.data.repository

import com.lantezo.app.core.common.ApiResult
import com.lantezo.app.core.util.Logger
import com.lantezo.app.data.local.dao.MessageDao
import com.lantezo.app.data.local.prefs.SessionPrefs
import com.lantezo.app.data.remote.model.C2SType
import com.lantezo.app.data.remote.model.MessageDto
import com.lantezo.app.data.remote.model.SyncAckData
import com.lantezo.app.data.remote.model.SyncContactsData
import com.lantezo.app.data.remote.model.SyncConversationsData
import com.lantezo.app.data.remote.model.SyncOfflineData
import com.lantezo.app.data.remote.ws.WsClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 连接后串行执行 sync_offline → sync_conversations → sync_contacts，再刷新未读。
 * since_seq=max(本地MAX(seq), 已保存的 lastSeq)。
 */
class SyncRepository(
    private val ws: WsClient,
    private val messageDao: MessageDao,
    private val prefs: SessionPrefs,
    private val ownerIdProvider: () -> String,
    private val onSyncBatch: suspend (List<MessageDto>) -> Unit = {},
    private val onSyncContacts: suspend (Long?) -> Unit = {}
) {
    private val tag = "SyncRepo"
    // Only syncOnConnected takes this lock, so two connect syncs cannot interleave.
    // onSyncBatchInbound runs without it.
    private val syncMutex = Mutex()

    /** 连接成功后的三连同步，串行返回 */
    suspend fun syncOnConnected() = withContext(Dispatchers.IO) {
        syncMutex.withLock {
            val ownerId = ownerIdProvider()
            // Without an owner there is no scope for the DAO query, so the whole sequence is
            // skipped.
            if (ownerId.isBlank()) {
                Logger.w(tag, "ownerId 为空，跳过同步")
                return@withLock
            }
            Logger.i(tag, "开始连接后同步 ownerId=$ownerId")
            syncOfflineLoop(ownerId)
            syncConversations()
            syncContacts()
            refreshUnread(ownerId)
            Logger.i(tag, "连接后同步完成")
        }
    }

    private suspend fun syncOfflineLoop(ownerId: String) {
        // Starts from the larger of the two values. For example, a database max of 120 and a saved
        // 150 give 150.
        var sinceSeq = maxOf(localLastSeq(ownerId), prefs.lastSeq)
        var rounds = 0
        // Bounds the loop to 200 requests of page size 100, even if the server keeps reporting
        // has_more.
        while (rounds < MAX_SYNC_ROUNDS) {
            rounds++
            val res = when (val result = ws.sendCommandData(C2SType.SYNC_OFFLINE, SyncOfflineData(sinceSeq, 100))) {
                is ApiResult.Success -> result.data
                is ApiResult.Failure -> {
                    // Any failure ends only the offline loop. Conversations, contacts and the
                    // unread refresh still run afterwards.
                    Logger.w(tag, "sync_offline 失败 code=${result.code}，终止循环")
                    return
                }
            }
            if (!res.ok) {
                Logger.w(tag, "sync_offline 返回失败: ${res.error?.code}")
                return
            }
            // A missing has_more counts as false, so the loop ends after this round.
            val hasMore = res.data?.get("has_more")?.asBoolean ?: false
            val next = res.data?.get("next_since_seq")?.asLong ?: 0L
            // A next value that is missing or 0 keeps the old sinceSeq. The next round then
            // repeats the same request and acks the same value.
            if (next > 0) sinceSeq = next
            sendSyncAck(sinceSeq)
            Logger.d(tag, "sync_offline round=$rounds sinceSeq=$sinceSeq hasMore=$hasMore")
            if (!hasMore) return
        }
        if (rounds >= MAX_SYNC_ROUNDS) {
            Logger.w(tag, "sync_offline 达到最大轮次 $MAX_SYNC_ROUNDS，停止")
        }
    }

    /** sync_batch 分片落库 */
    suspend fun onSyncBatchInbound(messages: List<MessageDto>, hasMore: Boolean, nextSinceSeq: Long) {
        withContext(Dispatchers.IO) {
            val ownerId = ownerIdProvider()
            if (ownerId.isBlank()) return@withContext
            onSyncBatch(messages)
            if (messages.isNotEmpty()) {
                // Takes the highest seq in the batch. saveLastSeq ignores it unless it exceeds the
                // stored value.
                saveLastSeq(ownerId, messages.maxOf { it.seq })
            }
            // Acks the server's cursor when it is positive. Otherwise it acks the database max,
            // which is 0 if the query failed.
            val ackSeq = if (nextSinceSeq > 0) nextSinceSeq else localLastSeq(ownerId)
            sendSyncAck(ackSeq)
            Logger.d(tag, "sync_batch 落库 ${messages.size} 条 hasMore=$hasMore next=$nextSinceSeq")
        }
    }

    private fun sendSyncAck(lastSeq: Long) {
        ws.sendPayload(C2SType.SYNC_ACK, SyncAckData(lastSeq))
    }

    private suspend fun syncConversations() {
        when (val result = ws.sendCommandData(C2SType.SYNC_CONVERSATIONS, SyncConversationsData(30))) {
            is ApiResult.Success -> Logger.d(tag, "sync_conversations ok")
            is ApiResult.Failure -> Logger.w(tag, "sync_conversations 失败 code=${result.code}")
        }
    }

    private suspend fun syncContacts() {
        // A stored version of 0 or less is sent as null.
        val version = prefs.contactsVersion.takeIf { it > 0 }
        val res = when (val result = ws.sendCommandData(C2SType.SYNC_CONTACTS, SyncContactsData(version, true))) {
            is ApiResult.Success -> result.data
            is ApiResult.Failure -> {
                Logger.w(tag, "sync_contacts 失败 code=${result.code}")
                return
            }
        }
        val newVersion = res.data?.get("version")?.asLong
        // Only positive versions are persisted, but the callback receives newVersion even when it
        // is null.
        if (newVersion != null && newVersion > 0) {
            prefs.contactsVersion = newVersion
        }
        onSyncContacts(newVersion)
        Logger.d(tag, "sync_contacts ok version=$newVersion")
    }

    private suspend fun refreshUnread(ownerId: String) {
        val maxSeq = localLastSeq(ownerId)
        // Copies the database max into prefs, so currentSinceSeq reflects messages stored during
        // the sync.
        if (maxSeq > 0) saveLastSeq(ownerId, maxSeq)
        Logger.d(tag, "刷新未读完成 lastSeq=$maxSeq")
    }

    // On success the server's payload is discarded and the value is always 0. A failure is passed
    // through unchanged.
    suspend fun refreshConversations(): ApiResult<Int> = withContext(Dispatchers.IO) {
        when (val result = ws.sendCommandData(C2SType.SYNC_CONVERSATIONS, SyncConversationsData(30))) {
            is ApiResult.Success -> ApiResult.Success(0)
            is ApiResult.Failure -> result
        }
    }

    // An exception from the DAO is swallowed and read as 0, the same as an empty table.
    private suspend fun localLastSeq(ownerId: String): Long =
        runCatching { messageDao.lastSeq(ownerId) ?: 0L }.getOrDefault(0L)

    private fun saveLastSeq(ownerId: String, seq: Long) {
        // Keeps the stored value from decreasing. For example, a stored 150 stays when 120 is
        // offered.
        if (seq > prefs.lastSeq) prefs.lastSeq = seq
    }

    fun currentSinceSeq(): Long = prefs.lastSeq

    companion object {
        private const val MAX_SYNC_ROUNDS = 200
        private const val SYNC_BATCH_PAGES = 5
    }
}

/*
 * Outgoing messages in SENDING state go through an unbounded channel, and one consumer coroutine
 * drains it, sending each message over the WebSocket client as a SEND_MESSAGE payload. The
 * inFlight set blocks a second enqueue of the same clientMsgId until the consumer has finished
 * with it. The timeoutJobs map holds one timer per message that marks the stored row failed if it
 * is still SENDING after SEND_TIMEOUT_MS. A periodic sweep applies the same age limit to every
 * pending row of the current owner. Messages enqueued before start wait in the channel, and after
 * stop closes the channel, enqueue fails until start replaces it.
 */
package com.lantezo.app.data.remote.ws

import com.google.gson.Gson
import com.lantezo.app.core.util.Logger
import com.lantezo.app.data.local.dao.MessageDao
import com.lantezo.app.data.local.entity.MessageEntity
import com.lantezo.app.data.local.model.MessageAttachment
import com.lantezo.app.data.remote.model.AttachmentDto
import com.lantezo.app.data.remote.model.C2SType
import com.lantezo.app.data.remote.model.SendMessageData
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

/**
 * 发送队列
 *
 * 入队条件：MessageEntity.status == SENDING 时写入队列。
 * 每条消息维护一个 30 s ACK 超时计时；若超时未收到 ack，置 FAILED。
 * 整个 ws 重连后全量重发未 ack 的 SENDING 消息。
 */
class OutboxManager(
    private val dao: MessageDao,
    private val ws: WsClient,
    private val ownerIdProvider: () -> String,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {

    companion object {
        private const val TAG = "Outbox"
        const val SEND_TIMEOUT_MS = 30_000L
        const val SWEEP_INTERVAL_MS = 30_000L
    }

    private var queue: Channel<MessageEntity> = Channel(Channel.UNLIMITED)
    private var consumerJob: Job? = null
    private var sweepJob: Job? = null
    private val inFlight: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val timeoutJobs = ConcurrentHashMap<String, Job>()

    private val gson = Gson()

    @Synchronized
    fun start() {
        if (consumerJob?.isActive == true) return
        // A channel closed by stop rejects every send, so without this swap each enqueue after a
        // restart would fail.
        if (queue.isClosedForSend) queue = Channel(Channel.UNLIMITED)
        consumerJob = scope.launch {
            for (msg in queue) {
                runCatching { deliver(msg) }
                    .onFailure { Logger.w(TAG, "outbox 投递异常", it) }
                // This runs even when deliver throws, so a later flush can enqueue the same id
                // again.
                inFlight.remove(msg.clientMsgId)
            }
        }
        sweepJob = scope.launch {
            while (isActive) {
                delay(SWEEP_INTERVAL_MS)
                runCatching { sweepExpired() }
                    .onFailure { Logger.w(TAG, "outbox 巡检异常", it) }
            }
        }
        Logger.i(TAG, "outbox started")
    }

    @Synchronized
    fun stop() {
        consumerJob?.cancel()
        sweepJob?.cancel()
        consumerJob = null
        sweepJob = null
        timeoutJobs.values.forEach { it.cancel() }
        timeoutJobs.clear()
        inFlight.clear()
        queue.close()
    }

    fun enqueue(entity: MessageEntity) {
        if (entity.status != MessageEntity.STATUS_SENDING) return
        // add returns false when the id is already queued or being delivered, which keeps a flush
        // from duplicating a message that is already pending.
        if (!inFlight.add(entity.clientMsgId)) {
            Logger.d(TAG, "已在队列中，跳过: ${entity.clientMsgId}")
            return
        }
        // The channel is UNLIMITED, so trySend fails only after stop has closed it.
        val sent = queue.trySend(entity).isSuccess
        if (!sent) {
            inFlight.remove(entity.clientMsgId)
            Logger.w(TAG, "队列写入失败: ${entity.clientMsgId}")
            return
        }
        armTimeout(entity)
    }

    /** 重连后调用：全量重发未 ack 的 SENDING 消息 */
    fun flushOnConnected() {
        scope.launch {
            runCatching { flushInternal() }
                .onFailure { Logger.w(TAG, "flush 异常", it) }
        }
    }

    private suspend fun flushInternal() {
        val ownerId = ownerIdProvider()
        if (ownerId.isBlank()) return
        val pending = dao.pendingSending(ownerId)
        if (pending.isEmpty()) return
        Logger.i(TAG, "flush ${pending.size} 条待发消息")
        pending.forEach { enqueue(it) }
    }

    private suspend fun deliver(entity: MessageEntity) {
        // 状态已不是 SENDING 则不再发送
        if (entity.status != MessageEntity.STATUS_SENDING) return
        val payload = buildSendData(entity)
        val wsSeq = ws.sendPayload(C2SType.SEND_MESSAGE, payload)
        // The message is not requeued here, but its timer is still armed, so the row becomes
        // FAILED if no reconnect flush resends it in time.
        if (wsSeq == WsClient.SEND_FAILED_SEQ) {
            // socket 未连接。保留 SENDING，等待下一次重连 flush
            Logger.w(TAG, "未连接，留在 outbox: ${entity.clientMsgId}")
            return
        }
        Logger.d(TAG, "sent clientMsgId=${entity.clientMsgId} wsSeq=$wsSeq")
    }

    private fun buildSendData(entity: MessageEntity): SendMessageData {
        val attachment = parseAttachment(entity.attachmentJson)
        return SendMessageData(
            clientMsgId = entity.clientMsgId,
            conversationId = entity.convId,
            conversationType = if (entity.convId.startsWith("g:")) "group" else "single",
            contentType = entity.contentType,
            text = entity.text,
            attachment = attachment?.toDto(),
            replyToSeq = entity.replyToSeq,
            mentions = null,
            createdAt = entity.createdAt,
        )
    }

    private fun parseAttachment(json: String?): MessageAttachment? =
        if (json.isNullOrBlank()) null
        else runCatching { gson.fromJson(json, MessageAttachment::class.java) }.getOrNull()

    private fun MessageAttachment.toDto(): AttachmentDto =
        AttachmentDto(
            key = key,
            name = name,
            mime = mime,
            size = size,
            width = width,
            height = height,
            durationMs = durationMs,
            thumbKey = thumbKey,
            checksum = checksum,
        )

    private fun armTimeout(entity: MessageEntity) {
        val key = entity.clientMsgId
        // An active timer is kept rather than restarted, so if a flush enqueues the message again
        // 20 s in, it still fails at 30 s after the first enqueue.
        timeoutJobs[key]?.takeIf { it.isActive }?.let { return }
        val job = scope.launch {
            delay(SEND_TIMEOUT_MS)
            // The entry is removed before the DAO check, so a later enqueue can arm a fresh timer.
            timeoutJobs.remove(key)
            val ownerId = ownerIdProvider()
            // The current row is read again because the captured entity may be stale, for example
            // if its status changed after enqueue.
            val current = dao.findByClientMsgId(ownerId, entity.clientMsgId)
            if (current?.status == MessageEntity.STATUS_SENDING) {
                dao.markFailed(ownerId, entity.clientMsgId)
                Logger.w(TAG, "发送超时未收到 ack → FAILED: ${entity.clientMsgId}")
            }
        }
        timeoutJobs[key] = job
    }

    private suspend fun sweepExpired() {
        val ownerId = ownerIdProvider()
        if (ownerId.isBlank()) return
        val now = System.currentTimeMillis()
        var count = 0
        dao.pendingSending(ownerId).forEach {
            // Age here is measured from createdAt, not from the enqueue time. A message created 40
            // s ago but flushed just now fails at the next sweep, and its pending timer is
            // cancelled below.
            if (now - it.createdAt > SEND_TIMEOUT_MS) {
                dao.markFailed(ownerId, it.clientMsgId)
                timeoutJobs.remove(it.clientMsgId)?.cancel()
                count++
            }
        }
        if (count > 0) Logger.w(TAG, "巡检把 $count 条超时消息置为 FAILED")
    }
}

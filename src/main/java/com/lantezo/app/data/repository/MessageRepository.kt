/*
 * Keeps a per-owner local message store in step with the server. Outgoing text and media are
 * written locally first with seq 0 and sending status, queued on the outbox, and later promoted
 * either by applyAck or by persistIncoming when the server echoes the same clientMsgId back.
 * Incoming, synced and history messages go through insert-ignore so duplicates are dropped, and
 * only newly inserted pushed or synced rows create or update the conversation summary. Receipts,
 * recalls, read reports and typing turn server events into DAO updates or WebSocket payloads. The
 * owner id is read from ownerIdProvider on each call, and the suspending operations run on
 * Dispatchers.IO.
 */
package com.lantezo.app.data.repository

import com.lantezo.app.core.common.ApiResult
import com.lantezo.app.core.common.ErrorCode
import com.lantezo.app.core.util.Logger
import com.lantezo.app.data.local.dao.ConversationDao
import com.lantezo.app.data.local.dao.MessageDao
import com.lantezo.app.data.local.entity.ConversationEntity
import com.lantezo.app.data.local.entity.MessageEntity
import com.lantezo.app.data.local.model.MessageAttachment
import com.lantezo.app.data.remote.MessageApi
import com.lantezo.app.data.remote.UploadApi
import com.lantezo.app.data.remote.model.C2SType
import com.lantezo.app.data.remote.model.MessageDto
import com.lantezo.app.data.remote.model.MessageRecallData
import com.lantezo.app.data.remote.model.ReadReceiptData
import com.lantezo.app.data.remote.model.TypingData
import com.lantezo.app.data.remote.model.UploadResultDto
import com.lantezo.app.data.remote.ws.OutboxManager
import com.lantezo.app.data.remote.ws.WsClient
import com.lantezo.app.domain.model.Message
import com.lantezo.app.domain.model.encodeAttachment
import com.lantezo.app.domain.model.toDomain
import com.lantezo.app.domain.model.toEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import java.io.File
import java.util.UUID

/**
 * 消息仓库 — 乐观发送(先本地入库) / ACK 落地 / 接收 / 历史 / 已读 / 撤回 / 失败重发 / 清空。
 */
class MessageRepository(
    private val api: MessageApi,
    private val uploadApi: UploadApi,
    internal val messageDao: MessageDao,
    private val conversationDao: ConversationDao,
    private val ws: WsClient,
    private val outbox: OutboxManager,
    private val ownerIdProvider: () -> String,
    /** 自身用户 id（判定「是自己发的」）。默认与 ownerIdProvider 相同。 */
    internal val selfIdProvider: () -> String = ownerIdProvider,
) {
    private val tag = "MsgRepo"

    /** 会话可观察消息流。 */
    fun observeMessages(convId: String, limit: Int = 50): Flow<List<Message>> =
        messageDao.observePaged(ownerIdProvider(), convId, limit).map { list -> list.map { it.toDomain() } }

    /** from-seq 窗口流 — 从 fromSeq 起到最新。 */
    fun observeFrom(convId: String, fromSeq: Long): Flow<List<Message>> =
        messageDao.observeFrom(ownerIdProvider(), convId, fromSeq).map { list -> list.map { it.toDomain() } }

    /** 乐观发送文本 → 入库 sending → 入出箱。 */
    suspend fun sendText(
        convId: String,
        text: String,
        replyToSeq: Long? = null,
        mentions: List<String> = emptyList(),
    ): Message = withContext(Dispatchers.IO) {
        // requireOwner only logs a blank owner, so the row is still inserted and queued;
        // ensureConversation and bumpConversation then return early and touch no conversation row.
        val owner = requireOwner()
        val me = selfIdProvider()
        // The random clientMsgId links this row to its later ack, server echo, failure mark and
        // resend, and the local msgId is derived from it.
        val clientMsgId = UUID.randomUUID().toString()
        // This is device time; applyAck later passes the server timestamp to markSent.
        val now = System.currentTimeMillis()
        // An optimistic row has seq 0 and status 0. applyAck later fills in the server seq and
        // sets status 1.
        val entity = MessageEntity(
            msgId = MessageEntity.localMsgId(clientMsgId),
            ownerId = owner,
            seq = 0,
            clientMsgId = clientMsgId,
            convId = convId,
            senderId = me,
            senderNickname = "",
            senderAvatarKey = null,
            contentType = "text",
            text = text,
            attachmentJson = null,
            replyToSeq = replyToSeq,
            status = MessageEntity.STATUS_SENDING,
            isSelf = true,
            recalled = false,
            createdAt = now,
        )
        // The returned Message is still in sending state with seq 0; the delivery outcome arrives
        // later through applyAck or markFailed.
        insertOptimistic(entity)
        Logger.d(tag, "乐观发送文本 convId=$convId clientMsgId=$clientMsgId")
        entity.toDomain()
    }

    /** 乐观发送媒体 → 上传拿 attachmentJson → 入库 sending → 入出箱。 */
    suspend fun sendMedia(
        convId: String,
        localFileUri: String,
        mime: String,
        type: String,
        replyToSeq: Long? = null,
        durationMs: Long? = null,
        thumbKey: String? = null,
        width: Int? = null,
        height: Int? = null,
        onProgress: ((UploadProgress) -> Unit)? = null,
    ): ApiResult<Message> = withContext(Dispatchers.IO) {
        val owner = requireOwner()
        val me = selfIdProvider()
        // 先上传本地文件
        val file = File(localFileUri.removePrefix("file://"))
        if (!file.exists()) return@withContext ApiResult.Failure(ErrorCode.INVALID_PARAM, "文件不存在")
        // Progress goes 0, then the upload's own values, then 100 with done=true once the upload
        // has succeeded.
        onProgress?.invoke(UploadProgress(0))
        val upResult: ApiResult<UploadResultDto> = uploadApi.upload(
            type = type,
            file = file,
            mime = mime,
            onProgress = { p -> onProgress?.invoke(UploadProgress(p)) },
        )
        // An upload failure is returned as is and nothing is inserted, so there is no failed row
        // for resend to pick up.
        if (upResult is ApiResult.Failure) return@withContext upResult
        // Any result that is not a Failure is treated as a Success here.
        val up = (upResult as ApiResult.Success).data
        onProgress?.invoke(UploadProgress(100, done = true))
        // Values passed in by the caller win over the upload's values: with width=1080 passed and
        // up.width=720, 1080 is stored. localUri keeps the original file reference alongside the
        // uploaded key.
        val attachment = MessageAttachment(
            key = up.key, name = up.name, mime = up.mime, size = up.size,
            width = width ?: up.width, height = height ?: up.height,
            durationMs = durationMs ?: up.durationMs, thumbKey = thumbKey ?: up.thumbKey,
            checksum = null, localUri = localFileUri, uploadProgress = 100,
        )
        // Any type other than image, video or voice, for example "pdf", gets content type "file",
        // while the raw type is still what was sent to upload.
        val contentType = when (type) { "image" -> "image"; "video" -> "video"; "voice" -> "voice"; else -> "file" }
        val clientMsgId = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        val entity = MessageEntity(
            msgId = MessageEntity.localMsgId(clientMsgId),
            ownerId = owner,
            seq = 0,
            clientMsgId = clientMsgId,
            convId = convId,
            senderId = me,
            senderNickname = "",
            senderAvatarKey = null,
            contentType = contentType,
            text = null,
            attachmentJson = encodeAttachment(attachment),
            replyToSeq = replyToSeq,
            status = MessageEntity.STATUS_SENDING,
            isSelf = true,
            recalled = false,
            createdAt = now,
        )
        insertOptimistic(entity)
        ApiResult.Success(entity.toDomain())
    }

    /** 入库 + 入出箱 + 更新会话摘要/未读(媒体/文本乐观发送共用)。 */
    private suspend fun insertOptimistic(entity: MessageEntity) {
        // The insertIgnore result is not checked, so the outbox enqueue and conversation updates
        // run either way.
        messageDao.insertIgnore(entity)
        outbox.enqueue(entity)
        // The conversation row is created before the bump, so a first message in a new
        // conversation has a row to update.
        ensureConversation(entity)
        bumpConversation(entity)
    }

    /** 收到 messageAck → 落地 seq/serverTs、标记 sent。 */
    suspend fun applyAck(clientMsgId: String, seq: Long, serverMsgId: String, serverTs: Long): Unit = withContext(Dispatchers.IO) {
        // markSent finds the optimistic row by owner and clientMsgId and receives the server seq,
        // msgId, timestamp and the sent status.
        val owner = requireOwner()
        messageDao.markSent(owner, clientMsgId, serverMsgId, seq, serverTs, MessageEntity.STATUS_SENT)
        Logger.d(tag, "ack 落地 clientMsgId=$clientMsgId seq=$seq msgId=$serverMsgId")
    }

    /** 对端回执 → 标记我发的消息已读/已送达。 */
    suspend fun applyReceipt(convId: String?, type: String, msgSeqs: List<Long>): Unit = withContext(Dispatchers.IO) {
        // An empty seq list or a null or blank conversation id makes this a no-op.
        if (msgSeqs.isEmpty() || convId.isNullOrBlank()) return@withContext
        // 3 = 已读，2 = 已送达
        val status = if (type == "read") MessageEntity.STATUS_READ else MessageEntity.STATUS_DELIVERED
        // Any type other than "read" marks the messages as delivered. Passing the self id limits
        // the update to the user's own messages.
        messageDao.markReceipt(requireOwner(), convId, selfIdProvider(), msgSeqs, status)
    }

    /** 发送失败 → 标记 failed。 */
    suspend fun markFailed(clientMsgId: String): Unit = withContext(Dispatchers.IO) {
        // The row is found by clientMsgId only; resend later switches it back to sending.
        messageDao.markFailed(requireOwner(), clientMsgId)
    }

    /** 收到 newMessage → 入库(ignore dup)+ 更新会话摘要/未读。返回是否新增。 */
    suspend fun persistIncoming(dto: MessageDto): Boolean = withContext(Dispatchers.IO) {
        val owner = requireOwner()
        val me = selfIdProvider()
        // "Self" is decided against selfIdProvider, which equals the owner id unless a separate
        // provider was given.
        val isSelf = dto.senderId == me
        // 本端消息的回路:若已乐观插入 → 用 clientMsgId 命中,转 ack 而非普通插入。
        if (isSelf && !dto.clientMsgId.isNullOrBlank()) {
            // An echo of our own optimistic message is turned into an ack, using dto.createdAt as
            // the server time. It returns false, so it is not counted as new and the conversation
            // is not bumped a second time.
            val local = messageDao.findByClientMsgId(owner, dto.clientMsgId)
            if (local != null) {
                applyAck(dto.clientMsgId, dto.seq, dto.msgId, dto.createdAt)
                return@withContext false
            }
        }
        val entity = dto.toEntity(owner, isSelf = isSelf)
        // Room's ignore-on-conflict insert returns -1 when the row already existed.
        val rowId = messageDao.insertIgnore(entity)
        // Only a newly inserted row updates the conversation, so a replayed sync does not raise
        // the unread count twice.
        if (rowId != -1L) {
            ensureConversation(entity)
            bumpConversationFromDto(dto, isSelf = isSelf)
        }
        rowId != -1L
    }

    /** sync 拉取多条入库。返回新增条数。 */
    suspend fun persistBatch(list: List<MessageDto>): Int = withContext(Dispatchers.IO) {
        // Only newly inserted rows are counted: from 5 dtos with one own echo and one duplicate,
        // the result is 3.
        var added = 0
        for (dto in list) {
            if (persistIncoming(dto)) added++
        }
        added
    }

    /** 拉取历史分页 + 缓存。 */
    suspend fun loadHistory(convId: String, beforeSeq: Long? = null, limit: Int = 20): ApiResult<Pair<List<Message>, Boolean>> =
        withContext(Dispatchers.IO) {
            // History items are cached without touching the conversation summary or the unread
            // count.
            when (val r = api.history(convId, beforeSeq, limit)) {
                is ApiResult.Success -> {
                    val owner = requireOwner()
                    val me = selfIdProvider()
                    val entities = r.data.items.map { it.toEntity(owner, isSelf = it.senderId == me) }
                    // The result is built from the fetched entities, not from what was stored, so
                    // rows already in the database are still returned. It is sorted by ascending
                    // seq whatever the server order: 30, 29, 28 comes back as 28, 29, 30. hasMore
                    // is passed through unchanged.
                    messageDao.insertAllIgnore(entities)
                    // 按 seq 升序返回
                    ApiResult.Success(entities.map { it.toDomain() }.sortedBy { it.seq } to r.data.hasMore)
                }
                is ApiResult.Failure -> r
            }
        }

    /** 进入会话/已读上报 — 清未读 + 发 readReceipt C2S。 */
    suspend fun markRead(convId: String, upToSeq: Long): Unit = withContext(Dispatchers.IO) {
        val owner = requireOwner()
        // Unread is cleared locally before the receipt goes out. The sendPayload result is not
        // checked, so the local clear stands either way.
        conversationDao.clearUnread(owner, convId)
        ws.sendPayload(C2SType.READ_RECEIPT, ReadReceiptData(convId, upToSeq))
        Logger.d(tag, "已读上报 convId=$convId upToSeq=$upToSeq")
    }

    /** 输入中 C2S。 */
    fun sendTyping(convId: String, typing: Boolean) {
        // This is not suspending and only forwards the state to the socket.
        ws.sendPayload(C2SType.TYPING, TypingData(convId, typing))
    }

    /** 对端输入态：会话 id → 最近一次收到 typing=true 的时间。 */
    private val _peerTyping = MutableStateFlow<Map<String, Long>>(emptyMap())
    val peerTyping: StateFlow<Map<String, Long>> = _peerTyping.asStateFlow()

    /** 收到 typing → 记下或清除该会话的对端输入态。 */
    fun applyTyping(convId: String, typing: Boolean) {
        // typing=true stores or refreshes the current time for the conversation, and false removes
        // the key. An entry stays until a false arrives for that conversation.
        _peerTyping.update { if (typing) it + (convId to System.currentTimeMillis()) else it - convId }
    }

    /** 撤回 → 调 openapi recall + 本地标记 + 发 messageRecall C2S。 */
    suspend fun recall(convId: String, seq: Long): ApiResult<Unit> = withContext(Dispatchers.IO) {
        // The server recall runs first; the local mark and the C2S recall happen only after it
        // succeeds. The API call takes only the seq.
        val r = api.recall(seq)
        if (r is ApiResult.Success) {
            // This literal is the same text as RECALL_SELF_HINT.
            messageDao.markRecalled(requireOwner(), convId, seq, "你撤回了一条消息")
            ws.sendPayload(C2SType.MESSAGE_RECALL, MessageRecallData(seq))
            ApiResult.Success(Unit)
        } else r as ApiResult.Failure
    }

    /** 收到 messageRecall → 本地标记 recalled。 */
    suspend fun applyRecall(convId: String, seq: Long, isSelf: Boolean): Unit = withContext(Dispatchers.IO) {
        // The caller decides whether the recall was ours, which picks the hint text.
        val hint = if (isSelf) RECALL_SELF_HINT else RECALL_PEER_HINT
        messageDao.markRecalled(requireOwner(), convId, seq, hint)
    }

    /** 失败消息重发 — 重入出箱。 */
    suspend fun resend(clientMsgId: String): ApiResult<Unit> = withContext(Dispatchers.IO) {
        val owner = requireOwner()
        // An unknown clientMsgId returns NOT_FOUND and queues nothing.
        val existing = messageDao.findByClientMsgId(owner, clientMsgId) ?: return@withContext ApiResult.Failure(ErrorCode.NOT_FOUND, "消息不存在")
        // Only the status changes. clientMsgId, seq, content and createdAt are kept, so the next
        // ack or echo matches this same row.
        val retry = existing.copy(status = MessageEntity.STATUS_SENDING)
        messageDao.upsert(retry)
        outbox.enqueue(retry)
        ApiResult.Success(Unit)
    }

    /** 清空会话 — 删除消息并连同会话行一并删除。 */
    suspend fun clearConversation(convId: String): Unit = withContext(Dispatchers.IO) {
        val owner = requireOwner()
        // Messages are deleted first, then the conversation row itself.
        messageDao.clearConversation(owner, convId)
        conversationDao.delete(owner, convId)
        Logger.d(tag, "清空会话 $convId（消息 + 会话行）")
    }

    /**
     * This never throws. A blank id is only logged and returned, so callers go on with an empty
     * owner.
     */
    internal fun requireOwner(): String {
        val owner = ownerIdProvider()
        if (owner.isBlank()) Logger.w(tag, "ownerId 为空（未登录）")
        return owner
    }

    private suspend fun ensureConversation(entity: MessageEntity) {
        val owner = entity.ownerId
        if (owner.isBlank()) return
        // The "g:" prefix marks a group, and peerId is the text after the first colon: "g:42"
        // gives group "42". With no colon, substringAfter returns the whole id.
        val isGroup = entity.convId.startsWith("g:")
        // An existing conversation is left untouched. The summary fields start at zero and are
        // filled in by the bump that follows.
        conversationDao.insertIfAbsent(
            ConversationEntity(
                convId = entity.convId,
                ownerId = owner,
                type = if (isGroup) "group" else "single",
                peerId = entity.convId.substringAfter(':'),
                // 单聊且为对端消息时，会话标题/头像取对端昵称/头像；本端发出或群聊留空。
                title = if (isGroup || entity.isSelf) "" else entity.senderNickname,
                avatarKey = if (isGroup || entity.isSelf) null else entity.senderAvatarKey,
                lastMsgText = "",
                lastMsgAt = 0,
                lastSeq = 0,
                unread = 0,
                draft = "",
                pinned = false,
                muted = false,
            ),
        )
    }

    private suspend fun bumpConversation(entity: MessageEntity) {
        val owner = entity.ownerId
        if (owner.isBlank()) return
        // runCatching swallows DAO errors, so a failed summary update does not fail a send whose
        // message is already inserted.
        runCatching {
            conversationDao.bumpUnread(
                ownerId = owner,
                convId = entity.convId,
                delta = 0, // 本地发出不增未读
                text = previewOf(entity),
                at = entity.createdAt,
                seq = entity.seq,
            )
        }
    }

    /**
     * The owner is read again from the provider rather than from a row. A peer message adds 1 to
     * unread and our own adds 0.
     */
    internal suspend fun bumpConversationFromDto(dto: MessageDto, isSelf: Boolean) {
        val owner = requireOwner()
        if (owner.isBlank()) return
        runCatching {
            // dto.text takes priority, so a media dto that carries text shows that text. Otherwise
            // the type label is used, and an unknown type shows "".
            conversationDao.bumpUnread(
                ownerId = owner,
                convId = dto.conversationId,
                delta = if (isSelf) 0 else 1,
                text = dto.text ?: typePreview(dto.contentType),
                at = dto.createdAt,
                seq = dto.seq,
            )
        }
    }

    /**
     * For system and unrecognised content types the message text is the preview, and "" when it is
     * null.
     */
    private fun previewOf(entity: MessageEntity): String = when (entity.contentType) {
        "image" -> "[图片]"
        "video" -> "[视频]"
        "voice" -> "[语音]"
        "file" -> "[文件]"
        "system" -> entity.text ?: ""
        else -> entity.text ?: ""
    }

    /**
     * This is the fallback only when the dto has no text, and it yields "" for text, system or
     * unknown types.
     */
    private fun typePreview(contentType: String): String = when (contentType) {
        "image" -> "[图片]"
        "video" -> "[视频]"
        "voice" -> "[语音]"
        "file" -> "[文件]"
        else -> ""
    }

    companion object {
        /**
         * recall writes the same text as a literal rather than through this constant.
         */
        const val RECALL_SELF_HINT: String = "你撤回了一条消息"
        const val RECALL_PEER_HINT: String = "对方撤回了一条消息"
    }
}

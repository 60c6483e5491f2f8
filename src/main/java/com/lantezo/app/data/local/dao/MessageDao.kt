package com.lantezo.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.lantezo.app.data.local.entity.MessageEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {

    /** 会话最近 N 条消息（DESC，seq = 0 的未发送消息排最新），翻转顺序在仓库中完成，供列表使用。 */
    @Query("SELECT * FROM messages WHERE owner_id = :ownerId AND conv_id = :convId ORDER BY seq = 0 DESC, seq DESC, created_at DESC LIMIT :limit")
    fun observePaged(ownerId: String, convId: String, limit: Int): Flow<List<MessageEntity>>

    /** 向上加载早于游标的消息。 */
    @Query("SELECT * FROM messages WHERE owner_id = :ownerId AND conv_id = :convId AND seq < :beforeSeq ORDER BY seq DESC LIMIT :limit")
    suspend fun pageBefore(ownerId: String, convId: String, beforeSeq: Long, limit: Int): List<MessageEntity>

    /** fromSeq 之后的消息，按 seq 升序。 */
    @Query("SELECT * FROM messages WHERE owner_id = :ownerId AND conv_id = :convId AND seq > :fromSeq ORDER BY seq ASC")
    fun observeFrom(ownerId: String, convId: String, fromSeq: Long): Flow<List<MessageEntity>>

    /** 当前账号消息中的最大 seq。 */
    @Query("SELECT MAX(seq) FROM messages WHERE owner_id = :ownerId")
    suspend fun lastSeq(ownerId: String): Long?

    /** 幂等写入：冲突的行被静默跳过。 */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIgnore(message: MessageEntity): Long

    /**
     * Returns one row id per input, in order; -1 marks a row skipped as a conflict.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAllIgnore(list: List<MessageEntity>): List<Long>

    /**
     * REPLACE overwrites every column, including status and recalled, with the values the entity
     * carries.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(message: MessageEntity)

    /** 按 clientMsgId 查找记录（用于确认自己发出的消息）。 */
    @Query("SELECT * FROM messages WHERE owner_id = :ownerId AND client_msg_id = :clientMsgId LIMIT 1")
    suspend fun findByClientMsgId(ownerId: String, clientMsgId: String): MessageEntity?

    /** 发送 ACK：写入服务端 msg_id、seq、sent 状态及时间戳 ts。 */
    @Query(
        "UPDATE messages SET msg_id = :msgId, seq = :seq, status = :status, timestamp = :serverTs " +
            "WHERE owner_id = :ownerId AND client_msg_id = :clientMsgId"
    )
    /**
     * status defaults to 1. The local row takes the server msg_id and seq, so seq-ordered queries
     * and paging place it at its server position, and history's copy of it is ignored as a
     * duplicate. Every row of the owner with that clientMsgId is updated.
     */
    suspend fun markSent(
        ownerId: String,
        clientMsgId: String,
        msgId: String,
        seq: Long,
        serverTs: Long,
        status: Int = 1
    )

    /** 发送失败：标记为 failed，等待手动重试。 */
    @Query("UPDATE messages SET status = 4 WHERE owner_id = :ownerId AND client_msg_id = :clientMsgId")
    suspend fun markFailed(ownerId: String, clientMsgId: String)

    /**
     * 对方已收到/已读消息 [seqs]：提升自己所发消息的状态，
     * 不回退已更高的状态。
     */
    @Query(
        "UPDATE messages SET status = :status WHERE owner_id = :ownerId " +
            "AND conv_id = :convId AND from_id = :selfId AND seq IN (:seqs) AND status < :status"
    )
    /**
     * status < :status keeps the status from going down. For example, a row at 3 accepts a receipt
     * of 4 but ignores 2. Only messages whose from_id is selfId change. An empty seqs list matches
     * nothing.
     */
    suspend fun markReceipt(
        ownerId: String,
        convId: String,
        selfId: String,
        seqs: List<Long>,
        status: Int
    )

    /**
     * 软撤回消息：替换正文，清除附件，标记 recalled = 1。
     */
    @Query(
        "UPDATE messages SET recalled = 1, body = ' ', " +
            "attachment_json = NULL, " +
            "plaintext_hint = :hint, plaintext_ts = " +
            "CASE WHEN plaintext_ts IS NOT NULL THEN 0 ELSE plaintext_ts END " +
            "WHERE owner_id = :ownerId AND conv_id = :convId AND seq = :seq"
    )
    /**
     * seq is kept, so ordering and paging cursors are unchanged. The body becomes a single space;
     * status keeps its delivery value, since no MessageStatus stands for a recall.
     */
    suspend fun markRecalled(
        ownerId: String,
        convId: String,
        seq: Long,
        hint: String
    )

    /** 仍处于 sending 状态（status=0）的消息，按 seq 升序。 */
    @Query("SELECT * FROM messages WHERE owner_id = :ownerId AND status = 0 ORDER BY seq ASC")
    suspend fun pendingSending(ownerId: String): List<MessageEntity>

    /** 彻底清空本地会话记录。 */
    @Query("DELETE FROM messages WHERE owner_id = :ownerId AND conv_id = :convId")
    suspend fun clearConversation(ownerId: String, convId: String)
}

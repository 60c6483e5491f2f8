/*
 * Describes the Room table of locally cached chat messages, one row per message per owning user. A
 * message sent optimistically is first stored under a placeholder msg_id built by localMsgId from
 * its client id, with status STATUS_SENDING and serverTs 0. The companion constants list the
 * values used in the content_type and status columns.
 */
package com.lantezo.app.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

/**
 * 消息表
 *
 * 联合主键：(msg_id, owner_id)
 * - msg_id 在不同会话/不同用户视角下不冲突
 * - owner_id 区分消息属于谁的本地缓存
 *
 * 索引：
 * - (conv_id, created_at): 拉取会话最新 N 条消息
 * - (client_msg_id): 乐观消息对账（用此查找本地占位记录更新为服务端真实 msg_id）
 * - (seq): 会话内全序校验
 */
@Entity(
    tableName = "messages",
    primaryKeys = ["msg_id", "owner_id"],
    indices = [
        Index(value = ["conv_id", "created_at"]),
        Index(value = ["client_msg_id"]),
        Index(value = ["seq"])
    ]
)
/**
 * Some property names differ from their columns: senderId is stored as from_id, text as body and
 * serverTs as timestamp, so hand-written queries must use the column names.
 */
data class MessageEntity(
    @ColumnInfo(name = "msg_id") val msgId: String,
    @ColumnInfo(name = "owner_id") val ownerId: String,
    /** 会话内单调递增序号（用于全序校验） */
    val seq: Long = 0L,
    @ColumnInfo(name = "client_msg_id") val clientMsgId: String,
    @ColumnInfo(name = "conv_id") val convId: String,
    @ColumnInfo(name = "from_id") val senderId: String,
    @ColumnInfo(name = "sender_nickname") val senderNickname: String = "",
    @ColumnInfo(name = "sender_avatar_key") val senderAvatarKey: String? = null,
    @ColumnInfo(name = "content_type") val contentType: String,
    @ColumnInfo(name = "body") val text: String? = null,
    @ColumnInfo(name = "attachment_json") val attachmentJson: String? = null,
    @ColumnInfo(name = "reply_to_seq") val replyToSeq: Long? = null,
    /** 0=发送中(乐观), 1=已发送, 2=已送达, 3=已读, 4=失败 */
    val status: Int = 0,
    @ColumnInfo(name = "is_self") val isSelf: Boolean,
    @ColumnInfo(name = "recalled") val recalled: Boolean = false,
    @ColumnInfo(name = "created_at") val createdAt: Long,
    /** 服务端时间戳 ms（0 表示尚未获得服务端确认） */
    @ColumnInfo(name = "timestamp") val serverTs: Long = 0L,
    /** Recall hint text written by markRecalled; nothing maps it to the domain yet. */
    @ColumnInfo(name = "plaintext_hint") val plaintextHint: String? = null,
    @ColumnInfo(name = "plaintext_ts") val plaintextTs: Long? = null
) {
    /**
     * Nothing in the entity checks contentType or status against these sets, so any string or
     * integer is stored as given.
     */
    companion object {
        const val CONTENT_TYPE_TEXT = "text"
        const val CONTENT_TYPE_IMAGE = "image"
        const val CONTENT_TYPE_VOICE = "voice"
        const val CONTENT_TYPE_VIDEO = "video"
        const val CONTENT_TYPE_FILE = "file"
        const val CONTENT_TYPE_SYSTEM = "system"

        // 消息状态常量
        const val STATUS_SENDING = 0   // 发送中（乐观 UI）
        const val STATUS_SENT = 1      // 已发送
        const val STATUS_DELIVERED = 2 // 已送达
        const val STATUS_READ = 3      // 已读
        const val STATUS_FAILED = 4    // 失败

        const val LOCAL_MSG_PREFIX = "local:"

        /**
         * Builds the placeholder key for an unconfirmed message, e.g. clientMsgId "abc" gives
         * "local:abc"; the row also keeps clientMsgId in client_msg_id, so the client_msg_id index
         * can find it once a server id is known.
         */
        fun localMsgId(clientMsgId: String): String = "$LOCAL_MSG_PREFIX$clientMsgId"
    }
}

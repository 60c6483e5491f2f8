/*
 * Room row for one conversation preview, keyed by conv_id together with owner_id so that each
 * account keeps its own copy. The extra index on owner_id and last_seq covers lookups that filter
 * by account and order or compare by sequence.
 */
package com.lantezo.app.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

/**
 * 会话列表中的会话预览。conv_id：
 *  - `u:<peerUserId>` — single，peer = 对方；
 *  - `g:<groupId>` — group.
 *
 * last_seq — 最后一条消息的服务端 seq。
 * unread — 本地未读计数。
 */
@Entity(
    tableName = "conversations",
    primaryKeys = ["conv_id", "owner_id"],
    indices = [Index(value = ["owner_id", "last_seq"])]
)
data class ConversationEntity(
    @ColumnInfo(name = "conv_id") val convId: String,
    @ColumnInfo(name = "owner_id") val ownerId: String,
    @ColumnInfo(name = "type") val type: String,
    @ColumnInfo(name = "peer_id") val peerId: String,
    @ColumnInfo(name = "title") val title: String,
    @ColumnInfo(name = "avatar_key") val avatarKey: String?,
    @ColumnInfo(name = "last_msg_text") val lastMsgText: String = "",
    @ColumnInfo(name = "last_msg_at") val lastMsgAt: Long = 0L,
    @ColumnInfo(name = "last_seq") val lastSeq: Long = 0L,
    @ColumnInfo(name = "unread") val unread: Int = 0,
    @ColumnInfo(name = "draft") val draft: String = "",
    @ColumnInfo(name = "muted") val muted: Boolean = false,
    @ColumnInfo(name = "pinned") val pinned: Boolean = false
) {
    companion object {
        const val TYPE_SINGLE = "single"
        const val TYPE_GROUP = "group"

        /**
         * For example, singleId("42") gives "u:42" and groupId("7") gives "g:7". The prefixes stop
         * a user and a group that share an id from landing on the same conversation row.
         */
        fun singleId(peerUserId: String) = "u:$peerUserId"
        fun groupId(groupId: String) = "g:$groupId"
    }
}

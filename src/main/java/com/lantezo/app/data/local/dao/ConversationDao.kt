/*
 * Room access to the per-account conversation list, where every query and update filters on
 * owner_id so that accounts sharing a conv_id keep separate rows. Reads return Flows that emit
 * again when the conversations table changes, and writes are suspend calls. insertIfAbsent creates
 * a row without touching an existing one. bumpUnread, clearUnread and the single-column setters
 * then change fields of that row in place.
 */
package com.lantezo.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.lantezo.app.data.local.entity.ConversationEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ConversationDao {

    /** 两部分（置顶与其余列表）一次查询取出。 */
    @Query(
        "SELECT * FROM conversations WHERE owner_id = :ownerId " +
            "ORDER BY pinned DESC, last_msg_at DESC, rowid DESC"
    )
    /**
     * Pinned rows come first because true is stored as 1. Newer last messages follow, and rowid
     * breaks ties between rows with equal last_msg_at, such as fresh rows still at the default 0.
     */
    fun observeList(ownerId: String): Flow<List<ConversationEntity>>

    @Query("SELECT * FROM conversations WHERE conv_id = :convId AND owner_id = :ownerId")
    fun observe(ownerId: String, convId: String): Flow<ConversationEntity?>

    /**
     * IGNORE leaves an existing row exactly as it is, so its unread count, draft, muted and pinned
     * values are kept.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIfAbsent(conversation: ConversationEntity)

    /**
     * REPLACE rewrites the whole (conv_id, owner_id) row from [conversation], so local unread,
     * draft, muted and pinned are overwritten unless the caller copied them in.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(conversation: ConversationEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(list: List<ConversationEntity>)

    /** 会话已读：清零计数。 */
    @Query("UPDATE conversations SET unread = 0 WHERE owner_id = :ownerId AND conv_id = :convId")
    suspend fun clearUnread(ownerId: String, convId: String)

    /**
     * 新消息：更新预览，并把 [delta] 加到未读计数上。
     * 不会降低 last_seq。
     */
    @Query(
        "UPDATE conversations SET last_msg_text = :text, last_msg_at = :at, " +
            "last_seq = CASE WHEN :seq > last_seq THEN :seq ELSE last_seq END, " +
            "unread = unread + :delta WHERE owner_id = :ownerId AND conv_id = :convId"
    )
    /**
     * For example, with last_seq 10, a call with seq 8 keeps 10 but still replaces the text and
     * time, and delta 1 adds one to unread. When no row matches, nothing changes.
     */
    suspend fun bumpUnread(ownerId: String, convId: String, delta: Int, text: String, at: Long, seq: Long)

    @Query("UPDATE conversations SET draft = :draft WHERE owner_id = :ownerId AND conv_id = :convId")
    suspend fun saveDraft(ownerId: String, convId: String, draft: String)

    @Query("UPDATE conversations SET muted = :muted WHERE owner_id = :ownerId AND conv_id = :convId")
    suspend fun setMuted(ownerId: String, convId: String, muted: Boolean)

    @Query("UPDATE conversations SET pinned = :pinned WHERE owner_id = :ownerId AND conv_id = :convId")
    suspend fun setPinned(ownerId: String, convId: String, pinned: Boolean)

    @Query("DELETE FROM conversations WHERE owner_id = :ownerId AND conv_id = :convId")
    suspend fun delete(ownerId: String, convId: String)

    /** 未读总数（不含免打扰）——用于会话列表角标。 */
    @Query("SELECT COALESCE(SUM(CASE WHEN muted = 0 THEN unread ELSE 0 END), 0) FROM conversations WHERE owner_id = :ownerId")
    fun observeTotalUnread(ownerId: String): Flow<Int>

    @Query("DELETE FROM conversations WHERE owner_id = :ownerId")
    suspend fun clear(ownerId: String)
}

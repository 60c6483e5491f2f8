package com.lantezo.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.lantezo.app.data.local.entity.FriendRequestEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface FriendRequestDao {
    /** 收到的待处理（未接受）申请——用于角标和列表。 */
    @Query("SELECT * FROM friend_requests WHERE owner_id = :ownerId AND direction = 0 AND status = 'pending' ORDER BY created_at DESC")
    fun observeIncoming(ownerId: String): Flow<List<FriendRequestEntity>>

    /**
     * Uses the same filter as observeIncoming, so the badge count matches the list. direction is
     * stored as 0 (in) or 1 (out), and status exactly as the lowercase literal 'pending'.
     */
    @Query("SELECT COUNT(*) FROM friend_requests WHERE owner_id = :ownerId AND direction = 0 AND status = 'pending'")
    fun observeIncomingCount(ownerId: String): Flow<Int>

    @Query("SELECT * FROM friend_requests WHERE owner_id = :ownerId AND direction = 1 AND status = 'pending' ORDER BY created_at DESC")
    fun observeOutgoing(ownerId: String): Flow<List<FriendRequestEntity>>

    /**
     * REPLACE writes the whole row, so a later upsert overwrites a status set locally through
     * updateStatus with whatever the entity carries.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(request: FriendRequestEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(list: List<FriendRequestEntity>)

    /** 在本地把申请标记为已处理。 */
    @Query("UPDATE friend_requests SET status = :status WHERE id = :id")
    suspend fun updateStatus(id: String, status: String)

    @Query("DELETE FROM friend_requests WHERE owner_id = :ownerId")
    suspend fun clear(ownerId: String)
}

/*
 * Room access to one account's friends, keyed by owner_id and friend_id. List and single-row reads
 * are Flows that emit again when the table changes, and writes replace whole rows.
 */
package com.lantezo.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.lantezo.app.data.local.entity.FriendEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface FriendDao {
    @Query("SELECT * FROM friends WHERE owner_id = :ownerId ORDER BY since DESC")
    fun observeAll(ownerId: String): Flow<List<FriendEntity>>

    @Query("SELECT * FROM friends WHERE owner_id = :ownerId AND friend_id = :userId")
    fun observe(ownerId: String, userId: String): Flow<FriendEntity?>

    /**
     * EXISTS yields 0 or 1, which Room maps to false or true, so an unknown id gives false.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM friends WHERE owner_id = :ownerId AND friend_id = :userId)")
    suspend fun isFriend(ownerId: String, userId: String): Boolean

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(friend: FriendEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(list: List<FriendEntity>)

    @Query("DELETE FROM friends WHERE owner_id = :ownerId AND friend_id = :userId")
    suspend fun delete(ownerId: String, userId: String)

    /**
     * Ids with no stored friend are simply missing from the result, so it can be shorter than
     * [ids].
     */
    @Query("SELECT * FROM friends WHERE owner_id = :ownerId AND friend_id IN (:ids)")
    suspend fun byIds(ownerId: String, ids: List<String>): List<FriendEntity>

    @Query("DELETE FROM friends WHERE owner_id = :ownerId")
    suspend fun clear(ownerId: String)
}

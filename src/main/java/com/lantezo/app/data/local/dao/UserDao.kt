/*
 * Room access to cached user profiles. These queries carry no owner_id, so every account reads and
 * writes the same rows.
 */
package com.lantezo.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.lantezo.app.data.local.entity.UserEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface UserDao {
    @Query("SELECT * FROM users WHERE user_id = :id")
    fun observe(id: String): Flow<UserEntity?>

    @Query("SELECT * FROM users WHERE user_id = :id")
    suspend fun byId(id: String): UserEntity?

    @Query("SELECT * FROM users WHERE username = :username LIMIT 1")
    suspend fun byUsername(username: String): UserEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(user: UserEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(list: List<UserEntity>)

    /**
     * Ids with no cached row are left out, so the result can be shorter than [ids]. With no ORDER
     * BY, the rows do not follow the order of [ids].
     */
    @Query("SELECT * FROM users WHERE user_id IN (:ids)")
    suspend fun byIds(ids: List<String>): List<UserEntity>
}

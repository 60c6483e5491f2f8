/*
 * Room access to groups and their members. Only observeMyGroups filters groups by owner_id, and it
 * also keeps only status 'active'. getGroup and observeGroup look up by group_id alone. Member
 * queries key on group_id and user_id without an owner. Members are written in bulk with REPLACE
 * and removed one at a time or all together.
 */
package com.lantezo.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.lantezo.app.data.local.entity.GroupEntity
import com.lantezo.app.data.local.entity.GroupMemberEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface GroupDao {
    /** 列表用的有效（未退出）群组。 */
    @Query("SELECT * FROM groups WHERE owner_id = :ownerId AND status = 'active' ORDER BY created_at DESC")
    fun observeMyGroups(ownerId: String): Flow<List<GroupEntity>>

    /**
     * There is no owner_id or status filter here, so a group hidden from observeMyGroups is still
     * returned.
     */
    @Query("SELECT * FROM groups WHERE group_id = :groupId")
    fun observeGroup(groupId: String): Flow<GroupEntity?>

    @Query("SELECT * FROM groups WHERE group_id = :groupId")
    suspend fun getGroup(groupId: String): GroupEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(group: GroupEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(list: List<GroupEntity>)

    @Query("SELECT * FROM group_members WHERE group_id = :groupId ORDER BY joined_at")
    fun observeMembers(groupId: String): Flow<List<GroupMemberEntity>>

    @Query("SELECT * FROM group_members WHERE group_id = :groupId")
    suspend fun members(groupId: String): List<GroupMemberEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMembers(list: List<GroupMemberEntity>)

    /** 移除单个成员。 */
    @Query("DELETE FROM group_members WHERE group_id = :groupId AND user_id = :userId")
    suspend fun removeMember(groupId: String, userId: String)

    /** 删除群的全部成员。 */
    @Query("DELETE FROM group_members WHERE group_id = :groupId")
    suspend fun clearMembers(groupId: String)
}

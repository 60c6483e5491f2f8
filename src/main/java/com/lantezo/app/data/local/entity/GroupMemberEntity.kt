/*
 * Room row for one user's membership in one group; the composite key on group_id and user_id
 * allows at most one row per user in each group.
 */
package com.lantezo.app.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(tableName = "group_members", primaryKeys = ["group_id", "user_id"])
data class GroupMemberEntity(
    @ColumnInfo(name = "group_id") val groupId: String,
    @ColumnInfo(name = "user_id") val userId: String,
    val nickname: String,
    val nicknameInGroup: String = "",
    val avatarKey: String?,
    val role: String = ROLE_MEMBER,
    /** Join time in ms; observeMembers orders by it. */
    @ColumnInfo(name = "joined_at") val joinedAt: Long = 0,
) {
    companion object {
        /**
         * Role strings stored in the role column; a row built without a role is a plain member.
         */
        const val ROLE_OWNER = "owner"
        const val ROLE_ADMIN = "admin"
        const val ROLE_MEMBER = "member"
    }
}

package com.lantezo.app.data.local.entity

import androidx.room.Entity

/**
 * One row per user per group; a user can belong to many groups.
 */
@Entity(tableName = "group_members", primaryKeys = ["groupId", "userId"])
data class GroupMemberEntity(
    val groupId: String,
    val userId: String,
    val nickname: String,
    val nicknameInGroup: String = "",
    val avatarKey: String?,
    val role: String = ROLE_MEMBER,
) {
    companion object {
        /**
         * These strings are persisted, so renaming them breaks stored roles.
         */
        const val ROLE_OWNER = "owner"
        const val ROLE_ADMIN = "admin"
        const val ROLE_MEMBER = "member"
    }
}

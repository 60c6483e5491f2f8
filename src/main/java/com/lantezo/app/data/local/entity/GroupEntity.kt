package com.lantezo.app.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * memberCount is a stored number that this entity does not keep in step with group_members.
 * ownerId is the group's creator; localOwnerId (owner_id) is the local account that cached the row.
 */
@Entity(tableName = "groups")
data class GroupEntity(
    @PrimaryKey @ColumnInfo(name = "group_id") val id: String,
    val name: String,
    val ownerId: String,
    val avatarKey: String?,
    val announcement: String = "",
    val memberCount: Int = 0,
    val updatedAt: Long = 0,
    @ColumnInfo(name = "owner_id") val localOwnerId: String,
    /** "active" while the local account is in the group; observeMyGroups lists only these. */
    val status: String = "active",
    @ColumnInfo(name = "created_at") val createdAt: Long = 0,
)

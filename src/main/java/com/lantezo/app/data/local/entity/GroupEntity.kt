package com.lantezo.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * memberCount is a stored number that this entity does not keep in step with group_members.
 */
@Entity(tableName = "groups")
data class GroupEntity(
    @PrimaryKey val id: String,
    val name: String,
    val ownerId: String,
    val avatarKey: String?,
    val announcement: String = "",
    val memberCount: Int = 0,
    val updatedAt: Long = 0,
)

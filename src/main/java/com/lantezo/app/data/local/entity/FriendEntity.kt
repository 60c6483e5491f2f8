package com.lantezo.app.data.local.entity

import androidx.room.Entity

/**
 * Keyed by owner and friend id, so each local account keeps its own copy of a shared friend.
 */
@Entity(tableName = "friends", primaryKeys = ["ownerId", "id"])
data class FriendEntity(
    val ownerId: String,
    val id: String,
    val username: String,
    val nickname: String,
    val avatarKey: String?,
    val remark: String = "",
    val pinyinInitial: String = "#",
    val createdAt: Long = 0,
)

package com.lantezo.app.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * Keyed by owner and friend id, so each local account keeps its own copy of a shared friend.
 * createdAt is the time the two became friends (column since).
 */
@Entity(tableName = "friends", primaryKeys = ["owner_id", "friend_id"])
data class FriendEntity(
    @ColumnInfo(name = "owner_id") val ownerId: String,
    @ColumnInfo(name = "friend_id") val id: String,
    val username: String,
    val nickname: String,
    val avatarKey: String?,
    val remark: String = "",
    val pinyinInitial: String = "#",
    @ColumnInfo(name = "since") val createdAt: Long = 0,
)

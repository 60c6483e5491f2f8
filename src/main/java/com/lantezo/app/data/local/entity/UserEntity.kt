/*
 * Describes the Room table that caches user profiles, keyed by user_id, with username indexed for
 * lookups.
 */
package com.lantezo.app.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 用户表
 *
 * 用于缓存联系人、搜索结果、会话成员详情的用户信息
 *
 * 索引：username。
 */
@Entity(
    tableName = "users",
    indices = [Index(value = ["username"])]
)
/**
 * status holds one of the three companion strings and defaults to offline, while updatedAt
 * defaults to 0 and lastSeenAt to null when no value is given.
 */
data class UserEntity(
    @PrimaryKey @ColumnInfo(name = "user_id") val id: String,
    val username: String,
    val nickname: String,
    @ColumnInfo(name = "avatar_key") val avatarKey: String?,
    val bio: String = "",
    /** online | away | offline */
    val status: String = STATUS_OFFLINE,
    @ColumnInfo(name = "last_seen_at") val lastSeenAt: Long? = null,
    /** 本地缓存更新时间戳（毫秒） */
    @ColumnInfo(name = "updated_at") val updatedAt: Long = 0L
) {
    companion object {
        const val STATUS_ONLINE = "online"
        const val STATUS_AWAY = "away"
        const val STATUS_OFFLINE = "offline"
    }
}

/*
 * Room row for one friend request, keyed by the request id alone, with owner_id naming the local
 * account that holds it.
 */
package com.lantezo.app.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "friend_requests")
data class FriendRequestEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "owner_id") val ownerId: String,
    val fromUserId: String,
    val fromNickname: String,
    val fromAvatarKey: String?,
    val message: String = "",
    val direction: Int = DIRECTION_INCOMING,
    val status: String = STATUS_PENDING,
    @ColumnInfo(name = "created_at") val createdAt: Long = 0,
) {
    companion object {
        /**
         * Values of the Int direction column; a row built without one is incoming.
         */
        const val DIRECTION_INCOMING = 0
        const val DIRECTION_OUTGOING = 1
        /**
         * Status strings; new rows start as pending.
         */
        const val STATUS_PENDING = "pending"
        const val STATUS_ACCEPTED = "accepted"
        const val STATUS_REJECTED = "rejected"
    }
}

/*
 * Holds a friend request in either direction, with status kept as a plain string and isPending
 * derived from it.
 */
package com.lantezo.app.domain.model

/**
 * 好友申请领域模型 — 收/发申请都用同一个。
 * - direction = IN  → 对方发来的
 * - direction = OUT → 自己发出去的
 */
data class FriendRequest(
    val id: String,
    val fromUserId: String,
    val fromNickname: String,
    val fromAvatarKey: String? = null,
    val toUserId: String = "",
    val toNickname: String = "",
    val message: String = "",
    val direction: FriendRequestDirection = FriendRequestDirection.IN,
    val status: String = Status.PENDING,
    val createdAt: Long = 0L,
) {
    object Status {
        const val PENDING = "pending"
        const val ACCEPTED = "accepted"
        const val REJECTED = "rejected"
    }

    /**
     * Exact match on "pending"; accepted, rejected or any unknown status string yields false.
     */
    val isPending: Boolean get() = status == Status.PENDING
}

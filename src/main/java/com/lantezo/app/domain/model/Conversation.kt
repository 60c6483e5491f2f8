/*
 * Holds one chat conversation's display and state data; isGroup and hasUnread are derived from
 * type and unread.
 */
package com.lantezo.app.domain.model

/**
 * 会话（头像 / 标题 / 摘要 / 时间 / 未读数）。
 */
data class Conversation(
    val convId: String,
    val type: String,            // "single" | "group"
    val peerId: String,
    val title: String,
    val avatarKey: String? = null,
    val lastMsgText: String = "",
    val lastMsgAt: Long = 0L,
    val lastSeq: Long = 0L,
    val unread: Int = 0,
    val draft: String = "",
    val muted: Boolean = false,
    val pinned: Boolean = false,
) {
    object Type {
        const val SINGLE = "single"
        const val GROUP = "group"
    }

    /**
     * Any type string other than "group", including an unknown one, yields false.
     */
    val isGroup: Boolean get() = type == Type.GROUP

    val hasUnread: Boolean get() = unread > 0
}

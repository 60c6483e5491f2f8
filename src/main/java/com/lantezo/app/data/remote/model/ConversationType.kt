/*
 * Holds the two string constants that tag a conversation's type.
 */
package com.lantezo.app.data.remote.model

/**
 * 会话类型常量。
 */
object ConversationType {
    const val SINGLE = "single"
    const val GROUP = "group"
}

/*
 * Holds one comment: its author, text, optional reply target, mentions and creation time.
 */
package com.lantezo.app.domain.model

data class Comment(
    val id: String,
    val user: CommentUser,
    val content: String,
    val replyToUser: CommentUser?,
    val replyToUserId: String?,
    val mentions: List<String>,
    val createdAt: Long,
)

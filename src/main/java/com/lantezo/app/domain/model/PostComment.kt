/*
 * Immutable comment record holding its author, text, an optional replied-to user (nullable) and a
 * Long creation time.
 */
package com.lantezo.app.domain.model

data class PostComment(
    val id: String,
    val user: CommentUser,
    val content: String,
    val replyToUser: CommentUser?,
    val createdAt: Long,
)

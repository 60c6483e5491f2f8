/*
 * Minimal user snapshot attached to a comment; avatarKey may be null.
 */
package com.lantezo.app.domain.model

data class CommentUser(
    val id: String,
    val nickname: String,
    val avatarKey: String?,
)

/*
 * Holds a post author's identity; avatarKey may be null.
 */
package com.lantezo.app.domain.model

data class PostAuthor(
    val id: String,
    val username: String,
    val nickname: String,
    val avatarKey: String?,
)

/*
 * Holds a post with its author, content, media, like and comment figures and recent comments;
 * media defaults to an empty list.
 */
package com.lantezo.app.domain.model

data class Post(
    val id: String,
    val author: PostAuthor,
    val content: String,
    val images: List<String>,
    val media: List<PostMedia> = emptyList(),
    val visibility: String?,
    val createdAt: Long,
    val likeCount: Int,
    val likedByMe: Boolean,
    val commentCount: Int,
    val lastComments: List<PostComment>,
)

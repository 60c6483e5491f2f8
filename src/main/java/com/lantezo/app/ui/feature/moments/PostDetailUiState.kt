/*
 * Holds the state of one post's detail screen: the post, its comments, a paging cursor, and
 * loading, error and posting flags.
 */
package com.lantezo.app.ui.feature.moments

import com.lantezo.app.domain.model.Comment
import com.lantezo.app.domain.model.Post

data class PostDetailUiState(
    val post: Post? = null,
    val comments: List<Comment> = emptyList(),
    val loadingComments: Boolean = false,
    val error: String? = null,
    val commentNextCursor: String? = null,
    val hasMoreComments: Boolean = false,
    val posting: Boolean = false,
)

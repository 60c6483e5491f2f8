package com.lantezo.app.ui.feature.moments

import com.lantezo.app.domain.model.Post

/**
 * 页面状态。
 */
data class MomentsUiState(
    val posts: List<Post> = emptyList(),
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val error: String? = null,
    val hasMore: Boolean = false,
)

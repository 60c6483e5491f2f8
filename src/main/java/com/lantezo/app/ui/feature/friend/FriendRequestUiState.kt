/*
 * Immutable snapshot of the friend request screen: both request lists, busy request ids and the
 * last error code.
 */
package com.lantezo.app.ui.feature.friend

import com.lantezo.app.domain.model.FriendRequest

data class FriendRequestUiState(
    val incoming: List<FriendRequest> = emptyList(),
    val outgoing: List<FriendRequest> = emptyList(),
    val processingIds: Set<String> = emptySet(),
    val errorCode: String? = null
)

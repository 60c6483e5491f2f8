/*
 * Exposes incoming friend requests as a Flow of lists by passing the repository stream through
 * with no filtering or mapping.
 */
package com.lantezo.app.domain.usecase

import com.lantezo.app.data.repository.FriendRepository
import com.lantezo.app.domain.model.FriendRequest
import kotlinx.coroutines.flow.Flow

/** 监听收到的好友请求。 */
class ObserveFriendRequestsUseCase(private val repo: FriendRepository) {
    operator fun invoke(): Flow<List<FriendRequest>> = repo.observeIncomingRequests()
}

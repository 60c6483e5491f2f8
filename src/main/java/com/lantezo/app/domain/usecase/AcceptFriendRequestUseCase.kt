/*
 * Delegates accepting a friend request, by its id, to FriendRepository.
 */
package com.lantezo.app.domain.usecase

import com.lantezo.app.data.repository.FriendRepository

class AcceptFriendRequestUseCase(private val repo: FriendRepository) {
    suspend operator fun invoke(requestId: String) = repo.acceptFriendRequest(requestId)
}

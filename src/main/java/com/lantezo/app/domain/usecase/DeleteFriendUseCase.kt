/*
 * Removes a friend, by user id, by delegating to FriendRepository.
 */
package com.lantezo.app.domain.usecase

import com.lantezo.app.data.repository.FriendRepository

class DeleteFriendUseCase(private val repo: FriendRepository) {
    suspend operator fun invoke(userId: String) = repo.deleteFriend(userId)
}

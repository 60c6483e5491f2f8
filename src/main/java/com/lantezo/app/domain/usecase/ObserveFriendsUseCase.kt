/*
 * Passes FriendRepository's friend-list Flow through unchanged, so every emission and its order
 * come from the repository.
 */
package com.lantezo.app.domain.usecase

import com.lantezo.app.data.repository.FriendRepository
import com.lantezo.app.domain.model.User
import kotlinx.coroutines.flow.Flow

/** 监听好友列表 Flow。 */
class ObserveFriendsUseCase(private val repo: FriendRepository) {
    operator fun invoke(): Flow<List<User>> = repo.observeFriends()
}

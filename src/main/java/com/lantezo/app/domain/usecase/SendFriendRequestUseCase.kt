/*
 * Sends a friend request to userId through FriendRepository and returns its ApiResult.
 */
package com.lantezo.app.domain.usecase

import com.lantezo.app.core.common.ApiResult
import com.lantezo.app.data.repository.FriendRepository

/** 发送好友请求，可附带留言。 */
class SendFriendRequestUseCase(private val repo: FriendRepository) {
    /**
     * Omitting message passes null to the repository, while an empty string is forwarded as-is
     * rather than turned into null.
     */
    suspend operator fun invoke(userId: String, message: String? = null): ApiResult<Unit> =
        repo.sendFriendRequest(userId, message)
}

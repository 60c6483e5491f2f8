/*
 * Rejects a friend request by its id by suspending on FriendRepository and returning its
 * ApiResult<Unit> as is.
 */
package com.lantezo.app.domain.usecase

import com.lantezo.app.core.common.ApiResult
import com.lantezo.app.data.repository.FriendRepository

/** 拒绝好友请求。 */
class RejectFriendRequestUseCase(private val repo: FriendRepository) {
    suspend operator fun invoke(requestId: String): ApiResult<Unit> = repo.rejectFriendRequest(requestId)
}

/*
 * Suspends while GroupRepository leaves the group and returns the repository's ApiResult<Unit>
 * unchanged.
 */
package com.lantezo.app.domain.usecase

import com.lantezo.app.core.common.ApiResult
import com.lantezo.app.data.repository.GroupRepository

/** 主动退群。 */
class QuitGroupUseCase(private val repo: GroupRepository) {
    suspend operator fun invoke(groupId: String): ApiResult<Unit> =
        repo.quitGroup(groupId)
}

/*
 * Refreshes one group's information from GroupRepository by group id.
 */
package com.lantezo.app.domain.usecase

import com.lantezo.app.data.repository.GroupRepository

class GetGroupInfoUseCase(private val repo: GroupRepository) {
    suspend operator fun invoke(groupId: String) = repo.refreshGroupInfo(groupId)
}

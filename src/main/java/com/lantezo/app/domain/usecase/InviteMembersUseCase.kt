/*
 * Adds the listed member ids to an existing group via GroupRepository.
 */
package com.lantezo.app.domain.usecase

import com.lantezo.app.data.repository.GroupRepository

class InviteMembersUseCase(private val repo: GroupRepository) {
    suspend operator fun invoke(groupId: String, memberIds: List<String>) =
        repo.inviteMembers(groupId, memberIds)
}

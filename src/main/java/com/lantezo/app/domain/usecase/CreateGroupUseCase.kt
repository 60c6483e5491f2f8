/*
 * Creates a named group with the given member ids via GroupRepository.
 */
package com.lantezo.app.domain.usecase

import com.lantezo.app.data.repository.GroupRepository

class CreateGroupUseCase(private val repo: GroupRepository) {
    suspend operator fun invoke(name: String, memberIds: List<String>) =
        repo.createGroup(name, memberIds)
}

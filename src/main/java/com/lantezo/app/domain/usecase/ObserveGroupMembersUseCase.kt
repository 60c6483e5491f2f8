/*
 * Delegates one group's member stream to GroupRepository without checking groupId, so an empty or
 * unknown id is passed on as given.
 */
package com.lantezo.app.domain.usecase

import com.lantezo.app.data.repository.GroupRepository
import com.lantezo.app.domain.model.GroupMember
import kotlinx.coroutines.flow.Flow

/** 订阅单个群的成员列表 Flow。 */
class ObserveGroupMembersUseCase(private val repo: GroupRepository) {
    operator fun invoke(groupId: String): Flow<List<GroupMember>> = repo.observeMembers(groupId)
}

/*
 * Returns GroupRepository's group-list Flow as-is, leaving any caching, sorting or refreshing to
 * the repository.
 */
package com.lantezo.app.domain.usecase

import com.lantezo.app.data.repository.GroupRepository
import com.lantezo.app.domain.model.Group
import kotlinx.coroutines.flow.Flow

/** 订阅「我的群」Flow。 */
class ObserveGroupsUseCase(private val repo: GroupRepository) {
    operator fun invoke(): Flow<List<Group>> = repo.observeMyGroups()
}

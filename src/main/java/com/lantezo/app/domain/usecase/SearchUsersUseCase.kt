/*
 * Searches users through FriendRepository, with a page size that defaults to a shared constant.
 */
package com.lantezo.app.domain.usecase

import com.lantezo.app.core.common.ApiResult
import com.lantezo.app.core.common.Constants
import com.lantezo.app.data.repository.FriendRepository
import com.lantezo.app.domain.model.User

/** 搜索用户。 */
class SearchUsersUseCase(private val repo: FriendRepository) {
    /**
     * Passing limit overrides Constants.Page.SEARCH_PAGE_SIZE; the query is not trimmed or checked
     * for emptiness before the call.
     */
    suspend operator fun invoke(query: String, limit: Int = Constants.Page.SEARCH_PAGE_SIZE): ApiResult<List<User>> =
        repo.searchUsers(query, limit)
}

/*
 * Drives the moments timeline screen by merging the repository's timeline flow with local loading,
 * refreshing and error flags into one MomentsUiState. Posts shown come only from that flow,
 * because refresh and loadMore check the use-case result just for failure. Creating, deleting and
 * liking posts are suspend pass-throughs to the use cases.
 */
package com.lantezo.app.ui.feature.moments

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.lantezo.app.core.common.ApiResult
import com.lantezo.app.core.di.AppContainer
import com.lantezo.app.data.repository.MomentRepository
import com.lantezo.app.domain.model.Post
import com.lantezo.app.domain.model.PostMedia
import com.lantezo.app.domain.usecase.MomentUseCases

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

// ========================= ViewModel =========================
// 通过 [AppContainer] 暴露的 MomentUseCases + MomentRepository 拉取时间线。

class MomentsViewModel : ViewModel() {

    private val useCases = AppContainer.momentUseCases
    private val repo = AppContainer.momentRepository

    /**
     * hasMore is read from the repository whenever the timeline or any of these flags emits; it is
     * not observed on its own.
     */
    private val _loading = MutableStateFlow(false)
    private val _refreshing = MutableStateFlow(false)
    private val _error = MutableStateFlow<String?>(null)

    /** 合并 [MomentRepository.timeline] 与加载 / 刷新 / 错误状态。 */
    val state: StateFlow<MomentsUiState> = combine(
        repo.timeline, _loading, _refreshing, _error,
    ) { list, loading, refreshing, error ->
        MomentsUiState(
            posts = list,
            loading = loading,
            refreshing = refreshing,
            error = error,
            hasMore = repo.hasMorePages(),
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), MomentsUiState(loading = true))

    /**
     * The first emission replaces the loading=true placeholder with refreshing=true.
     */
    init { refresh() }

    fun refresh() {
        _refreshing.value = true
        _error.value = null
        viewModelScope.launch {
            val r = useCases.timeline(20, false)
            _refreshing.value = false
            // A blank failure message falls back to the error code. Only refresh clears the error.
            if (r is ApiResult.Failure) _error.value = r.message.ifBlank { r.code }
        }
    }

    fun loadMore() {
        // loadMore never starts alongside another loadMore or a refresh, or when the repository
        // reports no further pages.
        if (_loading.value || _refreshing.value || !repo.hasMorePages()) return
        _loading.value = true
        viewModelScope.launch {
            val r = useCases.timeline(20, true)
            _loading.value = false
            if (r is ApiResult.Failure) _error.value = r.message.ifBlank { r.code }
        }
    }

    suspend fun createPost(content: String, visibility: String, media: List<PostMedia> = emptyList()) =
        useCases.createPost(content, visibility, media = media)
    suspend fun deletePost(id: String) = useCases.deletePost(id)
    /**
     * Calls unlike when the given post is already liked by the user, and like otherwise.
     */
    suspend fun toggleLike(post: Post) =
        if (post.likedByMe) useCases.unlike(post.id) else useCases.like(post.id)
}

package com.lantezo.app.core.di

import com.lantezo.app.data.repository.AuthRepository

/**
 * 通过 AuthRepository 刷新 token；尚未创建 AuthRepository 时返回 false。
 */
internal class TokenRefreshProbe(
    private val authRepoProvider: () -> AuthRepository?,
) {
    /**
     * The provider is read on each call, so a repository assigned later is picked up.
     */
    suspend operator fun invoke(): Boolean = authRepoProvider()?.tokenRefresher() ?: false
}

package com.lantezo.app.core.di

import com.lantezo.app.data.repository.AuthRepository

/**
 * 鉴权失败时转交 AuthRepository 处理（若已创建），异常被吞掉。
 */
internal class AuthFailureHandler(private val authRepoProvider: () -> AuthRepository?) {
    suspend operator fun invoke() {
        // The provider is read per call; while it is empty, the failure is dropped. Failures never
        // reach the caller.
        runCatching { authRepoProvider()?.onAuthFailure() }
    }
}

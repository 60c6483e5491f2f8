package com.lantezo.app.core.di

import com.lantezo.app.data.repository.AuthRepository
import kotlin.jvm.internal.Ref

/**
 * 通过 AuthRepository 刷新 token；尚未创建 AuthRepository 时返回 false。
 */
internal class TokenRefreshProbe(
    private val authRepoRef: Ref.ObjectRef<AuthRepository?>,
) {
    /**
     * The holder is read on each call, so a repository assigned later is picked up.
     */
    suspend operator fun invoke(): Boolean = authRepoRef.element?.tokenRefresher() ?: false
}

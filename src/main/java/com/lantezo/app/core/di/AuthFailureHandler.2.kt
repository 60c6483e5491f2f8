package com.lantezo.app.core.di

import com.lantezo.app.data.repository.AuthRepository
import kotlin.jvm.internal.Ref

/** 调用认证失败回调，异常被吞掉。 */
internal suspend fun handleAuthFailure(authRepoRef: Ref.ObjectRef<AuthRepository?>) {
    // Does nothing while no repository is set; failures never reach the caller.
    runCatching { authRepoRef.element?.onAuthFailure() }
}

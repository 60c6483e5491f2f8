package com.lantezo.app.core.di

import com.lantezo.app.data.repository.AuthRepository
import kotlin.jvm.internal.Ref

/** 静默刷新 token；尚无 AuthRepository 时返回 false。 */
internal suspend fun refreshToken(authRepoRef: Ref.ObjectRef<AuthRepository?>): Boolean =
    authRepoRef.element?.tokenRefresher() ?: false

package com.lantezo.app.core.di

import com.lantezo.app.data.repository.AuthRepository

/** 静默刷新 token；尚无 AuthRepository 时返回 false。 */
internal suspend fun refreshToken(authRepoProvider: () -> AuthRepository?): Boolean =
    authRepoProvider()?.tokenRefresher() ?: false

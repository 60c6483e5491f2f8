/*
 * Reads the AppContainer field on each call, so a repository assigned later is picked up.
 */
package com.lantezo.app.core.di

/**
 * WS 连上后触发同步；SyncRepository 尚未创建时跳过，同步异常被忽略。
 */
internal class SyncOnConnected {
    suspend operator fun invoke() {
        runCatching { AppContainer._syncRepository?.syncOnConnected() }
    }
}

/*
 * Triggers the outbox manager's on-connect flush, and does nothing while no manager exists.
 */
package com.lantezo.app.core.di

/** 冲发件箱。 */
internal suspend fun flushOutbox() {
    AppContainer._outboxManager?.flushOnConnected()
}

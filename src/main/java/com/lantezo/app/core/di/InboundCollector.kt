/*
 * Feeds every envelope from the WebSocket client's inbound flow to an InboundEnvelopeCollector,
 * which routes each one to the repositories.
 */
package com.lantezo.app.core.di

import com.lantezo.app.data.remote.ws.WsClient
import com.lantezo.app.data.repository.FriendRepository
import com.lantezo.app.data.repository.GroupRepository
import com.lantezo.app.data.repository.MessageRepository
import com.lantezo.app.data.repository.MomentRepository
import com.lantezo.app.data.repository.SyncRepository

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.collectInbound(
    ws: WsClient,
    messageRepo: MessageRepository,
    friendRepo: FriendRepository,
    groupRepo: GroupRepository,
    syncRepo: SyncRepository,
    momentRepo: MomentRepository,
) {
    // Suspends for as long as the inbound flow keeps emitting, and hands the receiver scope to the
    // collector.
    ws.inbound.collect(InboundEnvelopeCollector(this, messageRepo, friendRepo, groupRepo, syncRepo, momentRepo))
}

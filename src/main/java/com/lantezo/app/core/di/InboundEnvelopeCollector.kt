/*
 * Routes each inbound server envelope to AppContainer.dispatch along with the five repositories,
 * one envelope at a time in emission order. A failure while routing one envelope is logged with
 * that envelope's type, so collection goes on with the next envelope instead of ending.
 */
package com.lantezo.app.core.di

import com.lantezo.app.core.util.Logger
import com.lantezo.app.data.remote.model.S2CEnvelope
import com.lantezo.app.data.repository.FriendRepository
import com.lantezo.app.data.repository.GroupRepository
import com.lantezo.app.data.repository.MessageRepository
import com.lantezo.app.data.repository.MomentRepository
import com.lantezo.app.data.repository.SyncRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class InboundEnvelopeCollector(
    private val scope: CoroutineScope,
    private val messageRepo: MessageRepository,
    private val friendRepo: FriendRepository,
    private val groupRepo: GroupRepository,
    private val syncRepo: SyncRepository,
    private val momentRepo: MomentRepository,
) : FlowCollector<S2CEnvelope> {

    // 单条分发失败只记日志，不中断收集
    override suspend fun emit(value: S2CEnvelope) {
        // runCatching catches every Throwable, CancellationException included, so a cancellation
        // thrown inside dispatch is logged here rather than propagated.
        runCatching {
            AppContainer.dispatch(
                value,
                messageRepo,
                friendRepo,
                groupRepo,
                syncRepo,
                momentRepo,
            )
        }.onFailure { err ->
            Logger.w("Container", "inbound 分发异常 type=" + value.type, err)
        }
    }
}

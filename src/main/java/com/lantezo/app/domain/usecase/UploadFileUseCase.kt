/*
 * Turns one suspending upload into a flow of events: 0% progress, clamped progress from the API
 * callback, then one Done or Error, all run on the IO dispatcher.
 */
package com.lantezo.app.domain.usecase

import com.lantezo.app.core.common.ApiResult
import com.lantezo.app.data.remote.UploadApi
import com.lantezo.app.data.remote.model.UploadResultDto
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn

class UploadFileUseCase(private val api: UploadApi) {
    sealed interface UploadEvent {
        data class Progress(val percent: Int) : UploadEvent
        data class Done(val result: UploadResultDto) : UploadEvent
        data class Error(val code: String, val message: String) : UploadEvent
    }

    operator fun invoke(type: String, file: File, mime: String): Flow<UploadEvent> = callbackFlow {
        trySend(UploadEvent.Progress(0))
        // Callback percentages are clamped, so 130 becomes 100 and -5 becomes 0; trySend drops an
        // update rather than suspending when the buffer is full.
        val result = api.upload(type, file, mime) { pct: Int -> trySend(UploadEvent.Progress(pct.coerceIn(0, 100))) }
        when (result) {
            is ApiResult.Success -> trySend(UploadEvent.Done(result.data))
            is ApiResult.Failure -> trySend(UploadEvent.Error(result.code, result.message))
        }
        close()
        // callbackFlow requires awaitClose before its block returns; after close() it returns at
        // once.
        awaitClose { }
    }.flowOn(Dispatchers.IO)
}

package com.lantezo.app.core.upload

import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Upload job coordinator. Each upload runs in its own coroutine on [scope] and reports its
 * progress through the callback passed to the block.
 *
 * Whether the task succeeds or fails, it is kept visible for [DONE_LINGER_MS] and then removed.
 */
class UploadHub(private val scope: CoroutineScope) {

    private val _tasks = MutableStateFlow<List<UploadTask>>(emptyList())
    val tasks: StateFlow<List<UploadTask>> = _tasks.asStateFlow()

    val hasRunning: Boolean get() = _tasks.value.any { it.running }

    fun run(
        kind: UploadKind,
        label: String,
        block: suspend (progress: (stage: String, percent: Int) -> Unit) -> Unit,
    ): Job {
        val id = UUID.randomUUID().toString()
        // Added before launch so the task is listed, and counts as running, even before its
        // coroutine starts.
        _tasks.update { it + UploadTask(id = id, kind = kind, title = label) }
        return scope.launch {
            try {
                // Progress is clamped to 0..100, so a call with 150 shows 100 and -5 shows 0.
                block { stage, pct ->
                    val p = pct.coerceIn(0, 100)
                    update(id) { it.copy(percent = p, stage = stage) }
                }
                update(id) { it.copy(percent = 100, stage = "已完成", done = true) }
            } catch (t: Throwable) {
                // A null or blank message falls back to the default error text.
                update(id) { it.copy(failed = true, error = t.message?.takeIf { m -> m.isNotBlank() } ?: "上传失败") }
            } finally {
                // NonCancellable lets a cancelled task linger and leave the list as well.
                withContext(NonCancellable) {
                    delay(DONE_LINGER_MS)
                    remove(id)
                }
            }
        }
    }

    fun remove(id: String) = _tasks.update { list -> list.filterNot { it.id == id } }

    /**
     * An id no longer in the list is ignored, so progress reported after removal changes nothing.
     */
    private fun update(id: String, f: (UploadTask) -> UploadTask) =
        _tasks.update { list -> list.map { if (it.id == id) f(it) else it } }

    private companion object {
        const val DONE_LINGER_MS = 2500L
    }
}

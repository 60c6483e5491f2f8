package com.lantezo.app.core.upload

/**
 * One in-flight (or recently finished) background upload, tracked by [UploadHub].
 *
 * @param percent 0..100 progress of the whole operation.
 * @param stage   short status text for the current phase.
 */
data class UploadTask(
    val id: String,
    val kind: UploadKind,
    val title: String,
    val percent: Int = 0,
    val stage: String = "正在上传…",
    val done: Boolean = false,
    val failed: Boolean = false,
    val error: String? = null,
) {
    /**
     * Finished or failed tasks stay listed while lingering but no longer count toward
     * UploadHub.hasRunning.
     */
    val running: Boolean get() = !done && !failed
}

package com.lantezo.app.ui.feature.moments

import com.lantezo.app.domain.model.PostMedia

/**
 * 上传结果两态：
 * - Ok(media): 上传成功，携带媒体列表
 * - Fail(reason): 上传失败及其原因
 */
internal sealed interface UploadOutcome {
    /**
     * Internal, so the timeline screen creates and matches these outcomes.
     */
    data class Ok(val media: List<PostMedia>) : UploadOutcome
    data class Fail(val reason: String) : UploadOutcome
}

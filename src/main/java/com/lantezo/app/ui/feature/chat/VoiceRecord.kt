package com.lantezo.app.ui.feature.chat

/**
 * 录音相关常量。
 */
internal object VoiceRecord {
    /** 录音进度采样间隔（毫秒），约 60fps。 */
    const val SAMPLE_MS: Long = 16L

    /** 单次语音消息最长录音时长（毫秒）。 */
    const val MAX_DURATION_MS: Long = 60_000L

    /** 最短有效录音时长（毫秒）。 */
    const val MIN_DURATION_MS: Long = 1_000L
}

/*
 * Sealed result of one voice recording: a local path with its duration on success, or one of three
 * failure cases.
 */
package com.lantezo.app.ui.feature.chat

/**
 * 语音录制结果。
 */
internal sealed interface VoiceRecordOutcome {
    data class Recorded(val localPath: String, val durationMs: Long) : VoiceRecordOutcome
    data object TooShort : VoiceRecordOutcome
    data object PermissionDenied : VoiceRecordOutcome
    data object Failed : VoiceRecordOutcome
}

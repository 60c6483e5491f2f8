package com.lantezo.app.ui.feature.chat

import androidx.compose.runtime.DisposableEffectResult

/** Releases the recorder when the owning effect leaves the composition. */
class RecorderDisposable(internal val recorder: VoiceRecorder) : DisposableEffectResult {
    /**
     * Runs when the effect leaves the composition or restarts because its keys changed.
     */
    override fun dispose() {
        recorder.release()
    }
}

package com.lantezo.app.ui.glass

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 液态水滴风提示的状态持有者。
 *
 * 用法：
 *  - 在 UI 内容树里放 [GlassToastHost]
 *  - 触发：`state.show(...)`
 *  - 自动 1.8 秒消隐；新文案覆盖旧的（重置计时）
 *
 * 实现细节：[message] 用 [mutableStateOf] 暴露成 Compose State，
 * host Composable 通过 `.message` 订阅自动重组。
 */
class GlassToastState {
    var message: String? by mutableStateOf(null)
        private set

    /** 每次 [show] 自增 —— 让 LaunchedEffect 区分"同一文案被重新触发"，重置 1.8s 计时。 */
    var token: Int by mutableStateOf(0)
        private set

    fun show(message: String) {
        this.message = message
        // The token changes even when the same text repeats, so the host's effect restarts its
        // timer.
        token++
    }

    fun hide() {
        // Hiding leaves the token unchanged.
        message = null
    }
}

package com.lantezo.app.data.remote.model

/** 版本检查结果。 */
sealed class UpdateCheckResult {
    /** 有新版本。 */
    data class Available(val info: AppVersionDto) : UpdateCheckResult()

    /** 已是最新。 */
    data object NoUpdate : UpdateCheckResult()

    /** 检查失败。 */
    data class Error(val code: String, val message: String) : UpdateCheckResult()
}

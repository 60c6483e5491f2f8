package com.lantezo.app.core.common

/**
 * 统一调用结果：REST 与 WS 命令都返回它，而不是抛异常。
 */
sealed class ApiResult<out T> {

    /** 成功，携带解析后的数据。 */
    data class Success<out T>(val data: T) : ApiResult<T>()

    /**
     * 失败。
     *
     * @param code [ErrorCode] 中的业务码或本地码
     * @param message 描述文本
     * @param cause 底层异常（可空）
     */
    data class Failure(
        val code: String,
        val message: String,
        val cause: Throwable? = null,
    ) : ApiResult<Nothing>()

    companion object {
        /** 构造一个 [Failure]。 */
        fun failure(code: String, message: String, cause: Throwable? = null): ApiResult<Nothing> =
            Failure(code, message, cause)
    }
}

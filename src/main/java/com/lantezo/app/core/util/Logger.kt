package com.lantezo.app.core.util

import android.util.Log
import com.lantezo.app.BuildConfig

/**
 * 全局统一日志门面。
 *
 *  - TAG 统一加 "LC/" 前缀，由 [wrap] 自动拼接，例如传入 "Vapor" 实际打印 "LC/Vapor"；
 *    拼接后超过 [MAX_TAG_LEN] 的部分会被截断。
 *  - 仅 [debug] 为真时打印 v/d 调试日志；i/w/e 总是输出。
 *
 * 默认经由可替换的 [printer] 委托写入 android.util.Log。
 */
object Logger {

    /** 统一前缀，便于 logcat 过滤。 */
    private const val PREFIX = "LC/"

    /** [wrap] 拼接前缀后的标签长度上限。 */
    private const val MAX_TAG_LEN = 30

    /** 控制 v/d 是否输出，默认取 BuildConfig.DEBUG。 */
    @Volatile
    var debug: Boolean = BuildConfig.DEBUG
        /**
         * Only init can change the flag.
         */
        private set

    /**
     * 打印委托，可被替换。默认实现见 [logcat]。
     */
    @Volatile
    var printer: (level: Int, tag: String, message: String, throwable: Throwable?) -> Unit = ::logcat

    /** level 常量：与 android.util.Log 同数值。 */
    private const val VERBOSE = Log.VERBOSE
    private const val DEBUG = Log.DEBUG
    private const val INFO = Log.INFO
    private const val WARN = Log.WARN
    private const val ERROR = Log.ERROR

    /**
     * 覆盖 [debug]。
     *
     * @param debug 是否输出调试日志。
     */
    fun init(debug: Boolean) {
        this.debug = debug
    }

    /** Verbose：仅 [debug] 为真时输出。 */
    fun v(tag: String, message: String) {
        // Checking the flag first also skips tag wrapping when debug output is off.
        if (!debug) return
        printer(VERBOSE, wrap(tag), message, null)
    }

    /** Debug：仅 [debug] 为真时输出。 */
    fun d(tag: String, message: String) {
        if (!debug) return
        printer(DEBUG, wrap(tag), message, null)
    }

    /** Info：总是输出。 */
    fun i(tag: String, message: String) {
        printer(INFO, wrap(tag), message, null)
    }

    /** Warn：总是输出。 */
    fun w(tag: String, message: String) {
        printer(WARN, wrap(tag), message, null)
    }

    /** Warn + 异常。总是输出。 */
    fun w(tag: String, message: String, throwable: Throwable) {
        printer(WARN, wrap(tag), message, throwable)
    }

    /** Error：总是输出。 */
    fun e(tag: String, message: String) {
        printer(ERROR, wrap(tag), message, null)
    }

    /** Error + 异常。总是输出。 */
    fun e(tag: String, message: String, throwable: Throwable) {
        printer(ERROR, wrap(tag), message, throwable)
    }

    /**
     * 给逻辑 TAG 拼上 "LC/" 前缀，并按 [MAX_TAG_LEN] 截断。
     * 例如 wrap("Vapor") == "LC/Vapor"。
     */
    private fun wrap(tag: String): String {
        val merged = PREFIX + tag
        // The limit counts the prefix, so at most 27 characters of the caller's tag remain. A
        // 40-character tag keeps only its first 27.
        return if (merged.length > MAX_TAG_LEN) merged.substring(0, MAX_TAG_LEN) else merged
    }

    private fun logcat(level: Int, tag: String, message: String, throwable: Throwable?) {
        when (level) {
            VERBOSE -> Log.v(tag, message)
            DEBUG -> Log.d(tag, message)
            INFO -> Log.i(tag, message)
            // Only the throwable overloads of w and e pass a non-null throwable.
            WARN -> if (throwable != null) Log.w(tag, message, throwable) else Log.w(tag, message)
            ERROR -> if (throwable != null) Log.e(tag, message, throwable) else Log.e(tag, message)
            else -> Log.d(tag, message)
        }
    }
}

package com.lantezo.app.core.config

import android.net.Uri
import com.lantezo.app.core.common.Constants.Protocol.API_PATH
import com.lantezo.app.core.common.Constants.Protocol.FILE_PATH
import com.lantezo.app.core.common.Constants.Protocol.WS_PATH
import com.lantezo.app.core.util.Logger
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * 服务器地址管理中枢。
 *
 * 默认使用 [defaultUrl]；可通过 [setOverride] 覆盖（持久化由调用方负责），传入 null 或空串恢复默认。
 *
 * HTTP 与 WebSocket 共用同一 base URL：
 *  - REST:   `{base}/api/...`
 *  - WS:     协议由 base scheme 决定
 *  - 文件: `{base}/files/...`
 *
 * 所有 URL 派生函数均接受可选 [baseUrl] 参数，缺省取 `currentBaseUrl()`。
 *
 * 线程安全：override 用 [MutableStateFlow]；其余字段不可变。
 */
class ServerConfig(
    /** 内置默认服务器，只读。 */
    val defaultUrl: String = "https://lantezo.example",
    /** 是否允许非 TLS 的 WebSocket 连接。 */
    val allowInsecureWs: Boolean = true,
) {

    /** null = 未覆盖（沿用 [defaultUrl]）。 */
    private val _override = MutableStateFlow<String?>(null)

    /** 有效 base URL 流：非空 override 优先，否则默认。 */
    fun baseUrlFlow(): Flow<String> = _override
        .map { it?.ifBlank { null } ?: defaultUrl }
        .distinctUntilChanged()

    /** 当前生效的 base URL：非空 override 优先，否则默认。 */
    fun currentBaseUrl(): String = _override.value?.ifBlank { null } ?: defaultUrl

    /** override 原始串流（null=未覆盖），供「恢复默认按钮显隐」一类 UI 直接观察。 */
    fun overrideFlow(): StateFlow<String?> = _override.asStateFlow()

    fun isOverridden(): Boolean = _override.value.isNullOrBlank().not()

    /** 应用内覆盖服务器地址（持久化由调用方负责写 DataStore 再调本方法更新内存态）。 */
    fun setOverride(url: String?) {
        val normalized = url?.trim()?.trimEnd('/')?.ifBlank { null }
        _override.value = normalized
        Logger.i(TAG, "override=${normalized ?: "<default>"}")
    }

    /** 校验并归一化一个用户输入：仅允许带主机名的 http/https；非法返回 null。 */
    fun normalize(raw: String): String? {
        val s = raw.trim().trimEnd('/')
        if (s.isBlank()) return null
        val uri = Uri.parse(s)
        return when (uri.scheme?.lowercase() ?: return null) {
            SCHEME_HTTP, SCHEME_HTTPS -> if (uri.host.isNullOrBlank()) null else s
            else -> null
        }
    }

    /** 校验错误：用于服务器地址页根据失败类型展示不同提示。 */
    enum class ValidationError { EMPTY, BAD_SCHEME, BAD_HOST }

    /**
     * 细粒度校验（语义同 [normalize]，但区分错误原因）。通过返回 null，失败返回 [ValidationError]。
     *  - [ValidationError.EMPTY]：为空 → 「请输入地址」
     *  - [ValidationError.BAD_SCHEME]：协议非 http/https → 「协议仅支持 http:// 或 https://」
     *  - [ValidationError.BAD_HOST]：缺少主机 → 「地址缺少主机名」
     */
    fun validate(raw: String): ValidationError? {
        val trimmed = raw.trim()
        if (trimmed.isBlank()) return ValidationError.EMPTY
        val uri = Uri.parse(trimmed.trimEnd('/'))
        return when (uri.scheme?.lowercase()) {
            SCHEME_HTTP, SCHEME_HTTPS -> if (uri.host.isNullOrBlank()) ValidationError.BAD_HOST else null
            else -> ValidationError.BAD_SCHEME
        }
    }

    /** REST 根：`{base}/api` */
    fun apiBaseUrl(baseUrl: String = currentBaseUrl()): String = "${baseUrl.trimEnd('/')}/$API_PATH"

    /** 拼装 REST URL：`{base}/api/{path}`。 */
    fun restUrl(path: String, baseUrl: String = currentBaseUrl()): String =
        "${apiBaseUrl(baseUrl)}/${path.trimStart('/')}"

    /** WS 地址：`{base}` 但 scheme 按是否 https 替换，并追加 [WS_PATH]；非法 base 回退 [defaultUrl]。 */
    fun wsUrl(baseUrl: String = currentBaseUrl()): String {
        val base = normalize(baseUrl) ?: defaultUrl
        val uri = Uri.parse(base)
        val scheme = if (uri.scheme.equals(SCHEME_HTTPS, ignoreCase = true)) {
            SCHEME_WSS
        } else {
            SCHEME_WS
        }
        return uri.buildUpon().scheme(scheme).appendPath(WS_PATH).build().toString()
    }

    /** 拼装文件 URL：`{base}/files/{key}`。 */
    fun fileUrl(key: String, baseUrl: String = currentBaseUrl()): String =
        "${baseUrl.trimEnd('/')}/$FILE_PATH/${key.trimStart('/')}"

    fun isTls(baseUrl: String = currentBaseUrl()): Boolean =
        Uri.parse(normalize(baseUrl) ?: defaultUrl).scheme.equals(SCHEME_HTTPS, ignoreCase = true)

    companion object {
        private const val TAG = "ServerCfg"
        const val SCHEME_HTTP = "http"
        const val SCHEME_HTTPS = "https"
        const val SCHEME_WS = "ws"
        const val SCHEME_WSS = "wss"
    }
}

/*
 * Wraps OkHttp for the app's REST calls, uploads and file downloads, and turns every outcome into
 * an ApiResult. A request goes from call or callUpload through buildHttpUrl, then through the
 * interceptor chain built in buildClient: Bearer injection, then the 401 refresh-and-replay step,
 * then optional logging. It is awaited via Call.await, its body is read by readResponse, and
 * parseResponse classifies it into success data or an error code. Each client gets its own
 * TokenRefreshInterceptor, so the refresh throttle state is per client. The reified
 * get/post/put/patch/delete extensions capture the result type and forward to call.
 */
package com.lantezo.app.data.remote

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.lantezo.app.BuildConfig
import com.lantezo.app.core.common.ApiResult
import com.lantezo.app.core.common.ErrorCode
import com.lantezo.app.core.util.Logger
import com.lantezo.app.data.remote.model.ApiResp
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

/**
 * HTTP 客户端封装。
 *
 * - 两个 OkHttpClient：普通请求（`client`）与上传 / 下载长超时（`uploadClient`）。
 * - 插拔式拦截器：[AuthInterceptor] 自动注入 Bearer；[TokenRefreshInterceptor] 在收到 1003 时静默 refresh 后「重放」当前请求一次。
 * - 统一错误码翻译：解析网关 `{code,message,data}` 信封，失败时按 code 映射为 [ApiResult.Failure]；
 *   非信封响应按 HTTP 状态判断成败，整个 body 作为数据。
 * - 日志：开启时加入 HttpLoggingInterceptor（默认跟随 DEBUG）。
 */
class HttpClient(
    private val baseUrlProvider: () -> String,
    private val tokenProvider: () -> String?,
    /** 静默 refresh：返回 true 表示 Access Token 已被刷新。 */
    private val tokenRefresher: suspend () -> Boolean,
    private val onAuthFailure: () -> Unit = {},
    enableLogging: Boolean = BuildConfig.DEBUG,
) {

    // Shared by call, to encode request bodies, and by parseResponse, to decode envelope and
    // non-envelope data.
    private val gson = Gson()

    /** 普通 REST 客户端：连接 15s，读写 25s。 */
    val client: OkHttpClient = buildClient(
        connectTimeoutMs = CONNECT_TIMEOUT_MS,
        readTimeoutMs = READ_TIMEOUT_MS,
        writeTimeoutMs = WRITE_TIMEOUT_MS,
        enableLogging = enableLogging,
    )

    /** 上传 / 下载客户端：连接 15s，读写 120s。 */
    val uploadClient: OkHttpClient = buildClient(
        connectTimeoutMs = CONNECT_TIMEOUT_MS,
        readTimeoutMs = UPLOAD_TIMEOUT_MS,
        writeTimeoutMs = UPLOAD_TIMEOUT_MS,
        enableLogging = enableLogging,
    )

    /** 规范化后的基础地址（去掉首尾空白）。 */
    val baseUrl: String
        get() = baseUrlProvider().trim().trimEnd('/')

    /** 拼出附件直链（`/files/<key>`）。 */
    fun fileUrl(key: String): String = "$baseUrl/files/${key.trimStart('/')}"

    /** 把相对路径拼成可请求的绝对地址，缺少前导 `/` 时自动补上。 */
    fun absoluteUrl(path: String): String =
        "$baseUrl${if (path.startsWith("/")) path else "/$path"}"

    /**
     * 通用 JSON 请求。
     *
     * @param path 相对 baseUrl 的路径，缺少前导 `/` 时自动补上。
     * @param query 追加的 query 参数，blank 值忽略。
     * @param body 请求体：null → 无体（GET/DELETE）；可传 [RequestBody]（上传）；其它对象走 Gson。
     *   注意：方法需要请求体（POST/PUT/PATCH 等）且未提供时补 `{}`，**GET/HEAD/OPTIONS 绝不发送请求体**。
     * @param type 解析后的成功类型；[Unit] 表示不关心返回数据。
     */
    suspend fun <T> call(
        method: String,
        path: String,
        query: Map<String, String> = emptyMap(),
        body: Any? = null,
        type: Type,
    ): ApiResult<T> {
        // buildHttpUrl yields null when baseUrl plus path is not a parseable http(s) URL, for
        // example a base URL without a scheme, so the request fails as INVALID_PARAM before any
        // network work.
        val url = buildHttpUrl(path, query) ?: return failure(
            ErrorCode.INVALID_PARAM, "非法的服务器地址或路径: $path",
        )
        // Order matters: a ready RequestBody passes through untouched, any other non-null object
        // is Gson-encoded, and only a missing body gets "{}" for methods in
        // METHODS_REQUIRING_BODY, because OkHttp's Request.Builder.method rejects a null body for
        // those methods; the uppercase() is only for that lookup.
        val requestBody = when {
            body is RequestBody -> body
            body != null -> gson.toJson(body).toRequestBody(JSON_MEDIA_TYPE)
            METHODS_REQUIRING_BODY.contains(method.uppercase()) -> EMPTY_JSON_BODY
            else -> null
        }
        val request = Request.Builder()
            .url(url)
            .method(method, requestBody)
            .build()
        // Goes through client, so AuthInterceptor and TokenRefreshInterceptor have already run; on
        // a TOKEN_EXPIRED 401 the response awaited here may be the replayed one.
        val resp = try {
            client.newCall(request).await()
        } catch (e: IOException) {
            Logger.w(TAG, "$method ${url.encodedPath}", e)
            // Connect failures, read/write timeouts and the overall call timeout reach here as
            // IOException and map to NETWORK with an empty message.
            return failure(ErrorCode.NETWORK, "", e)
        } catch (e: IllegalStateException) {
            Logger.w(TAG, "$method ${url.encodedPath}", e)
            return failure(ErrorCode.UNKNOWN, "", e)
        }
        // use closes the response after the body is read, also when readResponse returns early on
        // a read failure.
        return resp.use { readResponse(it, type, "$method ${url.encodedPath}") }
    }

    /**
     * 上传专用入口：走 [uploadClient]（长超时），同样带鉴权与 1003 refresh 拦截器。
     * 解析逻辑与 [call] 一致，由 [type] 决定成功数据形状。
     */
    suspend fun <T> callUpload(
        path: String,
        query: Map<String, String> = emptyMap(),
        body: RequestBody,
        type: Type,
    ): ApiResult<T> {
        val url = buildHttpUrl(path, query) ?: return failure(
            ErrorCode.INVALID_PARAM, "非法的服务器地址或路径: $path",
        )
        // Uploads are always POST and send the caller's RequestBody as is; there is no JSON
        // fallback.
        val request = Request.Builder().url(url).post(body).build()
        val resp = try {
            // uploadClient allows 120 s per read and per write, still capped by the 150 s call
            // timeout, and carries the same auth and refresh interceptors as client.
            uploadClient.newCall(request).await()
        } catch (e: IOException) {
            Logger.w(TAG, url.encodedPath, e)
            return failure(ErrorCode.NETWORK, "", e)
        }
        return resp.use { readResponse(it, type, url.encodedPath) }
    }

    /**
     * Reads [response]'s body and parses it; [logLabel] names the request in the log.
     */
    private fun <T> readResponse(response: Response, type: Type, logLabel: String): ApiResult<T> {
        // A body cut off while reading is a network failure, not an empty answer.
        val raw = try {
            // string() buffers the whole body in memory; a missing body becomes an empty string,
            // which parseResponse treats as blank.
            response.body?.string().orEmpty()
        } catch (e: IOException) {
            Logger.w(TAG, logLabel, e)
            return failure(ErrorCode.NETWORK, "", e)
        }
        return parseResponse(response, raw, type)
    }

    /**
     * 把文件直链流式写入目标文件。
     *
     * @param url 绝对下载地址
     * @param dest 目标文件（父目录不存在时创建）
     * @return 成功时返回 [dest]，失败时为错误码 + 描述
     */
    suspend fun downloadFile(url: String, dest: File): ApiResult<File> {
        // The URL must already be absolute and is not joined to baseUrl; AuthInterceptor still
        // adds the Bearer header whenever a token is present.
        val httpUrl = url.toHttpUrlOrNull() ?: return failure(
            ErrorCode.INVALID_PARAM, "非法的下载地址: $url",
        )
        val request = Request.Builder().url(httpUrl).get().build()
        val resp = try {
            uploadClient.newCall(request).await()
        } catch (e: IOException) {
            Logger.w(TAG, httpUrl.encodedPath, e)
            return failure(ErrorCode.NETWORK, "", e)
        } catch (e: IllegalStateException) {
            Logger.w(TAG, httpUrl.encodedPath, e)
            return failure(ErrorCode.UNKNOWN, "", e)
        }
        resp.use { response ->
            if (!response.isSuccessful) {
                Logger.w(TAG, "${response.code} ${httpUrl.encodedPath}")
                // Non-2xx statuses map through statusCodeOf with the numeric status as message,
                // e.g. 404 gives NOT_FOUND with message "404"; the body is not parsed.
                return failure(statusCodeOf(response.code), "${response.code}")
            }
            val body = response.body ?: return failure(ErrorCode.INTERNAL, "下载内容为空")
            val parent = dest.parentFile
            // mkdirs is tried only when the parent is missing, and its false result is treated as
            // failure.
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                return failure(ErrorCode.INTERNAL, "无法创建缓存目录")
            }
            try {
                // Bytes stream straight into dest, which FileOutputStream creates or truncates;
                // both streams are closed even if the copy throws.
                body.byteStream().use { input ->
                    FileOutputStream(dest).use { output -> input.copyTo(output) }
                }
            } catch (e: IOException) {
                Logger.w(TAG, "写入缓存文件失败 ${dest.name}", e)
                return failure(ErrorCode.NETWORK, "", e)
            }
            // A zero-length file after copying counts as empty content, so a 200 with an empty
            // body still fails as INTERNAL.
            if (!dest.exists() || dest.length() <= 0L) {
                return failure(ErrorCode.INTERNAL, "下载内容为空")
            }
            return ApiResult.Success(dest)
        }
    }

    // ---- 响应解析 ----

    private fun <T> parseResponse(resp: Response, raw: String, resultType: Type): ApiResult<T> {
        // Blank body: on success successOrUnit gives Unit or a PARSE failure; otherwise the status
        // is mapped, e.g. 500 with no body gives INTERNAL with message "HTTP 500".
        if (raw.isBlank()) {
            return if (resp.isSuccessful) successOrUnit(resultType, null)
            else failure(statusCodeOf(resp.code), "HTTP ${resp.code}")
        }
        // 判别是网关统一信封 `{code,message,data}` 还是直接返回的数据。
        val element = runCatching { JsonParser.parseString(raw) }.getOrNull()
        // Malformed JSON leaves element null, and arrays or primitives leave root null; both fall
        // through to the non-envelope branch.
        val root = element?.takeIf { it.isJsonObject }?.asJsonObject
        // Any object holding an "ok" or "code" key counts as an envelope, including a plain data
        // object that merely has a code field.
        val isEnvelope = root != null && (root.has("ok") || root.has("code"))

        if (isEnvelope) {
            // asString turns a numeric code such as 1003 into "1003", so numeric and string codes
            // are compared as text.
            val bizCode = root.get("code")?.takeIf { it.isJsonPrimitive }?.asString
            val message = root.get("message")?.takeIf { it.isJsonPrimitive }?.asString
            // 成功标志缺失时退化为「HTTP 成功就算成功」。
            val success = root.get("ok")?.takeIf { it.isJsonPrimitive }?.asBoolean
                ?: resp.isSuccessful
            // An explicit ok wins over the HTTP status: {"ok":false} on HTTP 200 fails, while an
            // envelope without ok on HTTP 400 fails through resp.isSuccessful.
            if (!success) {
                // Without a code in the envelope the HTTP status decides, e.g. {"ok":false} with
                // status 429 gives RATE_LIMITED.
                val code = bizCode ?: statusCodeOf(resp.code)
                val msg = message.orEmpty()
                // 1003/1002 属常见认证事件，不记日志。
                if (code != ErrorCode.TOKEN_EXPIRED && code != ErrorCode.UNAUTHORIZED) {
                    Logger.i(TAG, "$code msg=$msg")
                }
                return failure(code, msg)
            }
            // 仅在成功时按 ApiResp<T> 解析 data。
            val parameterized = TypeToken.getParameterized(ApiResp::class.java, resultType).type
            // Gson decodes raw as ApiResp parameterized by resultType, so data gets the caller's
            // full generic type; any decoding error yields null, which successOrUnit turns into
            // PARSE unless the type is Unit.
            val parsed = runCatching { gson.fromJson<ApiResp<Any?>>(raw, parameterized) }.getOrNull()
            return successOrUnit(resultType, parsed?.data as T?)
        }

        // 非信封响应：仅凭 HTTP 状态判断成败，整个 body 作为 data。
        if (!resp.isSuccessful) {
            return failure(statusCodeOf(resp.code), "HTTP ${resp.code}")
        }
        // Reuses the already parsed tree instead of reparsing raw; a failed conversion becomes
        // null and then a PARSE failure.
        val data = runCatching { gson.fromJson<Any?>(element, resultType) }.getOrNull() as T?
        return successOrUnit(resultType, data)
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> successOrUnit(resultType: Type, data: T?): ApiResult<T> {
        // TypeToken<Unit> produces exactly Unit::class.java, so Unit callers succeed on any
        // response judged successful, whatever its data.
        if (resultType == Unit::class.java) return ApiResult.Success(Unit as T)
        // Null data for any other type, e.g. an envelope with "data":null or no data key, becomes
        // PARSE.
        return if (data == null) failure(ErrorCode.PARSE, "响应数据为空")
        else ApiResult.Success(data)
    }

    /** HTTP 状态码 → 统一错误码表。 */
    private fun statusCodeOf(httpCode: Int): String = when (httpCode) {
        // 409 maps to INVALID_PARAM and 413 to FILE_TOO_LARGE; 500 to 599 map to INTERNAL, and
        // every unlisted status, including other 4xx, maps to UNKNOWN.
        401 -> ErrorCode.UNAUTHORIZED
        403 -> ErrorCode.FORBIDDEN
        404 -> ErrorCode.NOT_FOUND
        409 -> ErrorCode.INVALID_PARAM
        429 -> ErrorCode.RATE_LIMITED
        413 -> ErrorCode.FILE_TOO_LARGE
        in 500..599 -> ErrorCode.INTERNAL
        else -> ErrorCode.UNKNOWN
    }

    private fun <T> failure(code: String, message: String, cause: Throwable? = null): ApiResult<T> =
        ApiResult.Failure(code, message, cause)

    // ---- URL 组装 ----

    private fun buildHttpUrl(path: String, query: Map<String, String>): HttpUrl? {
        // Same joining rule as absoluteUrl; baseUrl has trailing slashes removed, so a path
        // "users" becomes "/users" appended without a double slash.
        val full = "${baseUrl}${if (path.startsWith("/")) path else "/$path"}"
        val httpUrl = full.toHttpUrlOrNull() ?: return null
        val builder = httpUrl.newBuilder()
        // Entries are added after any query already in path, blank values are skipped, and
        // addQueryParameter percent-encodes keys and values.
        for ((k, v) in query) if (!v.isNullOrBlank()) builder.addQueryParameter(k, v)
        return builder.build()
    }

    // ---- 拦截器链构造 ----

    private fun buildClient(
        connectTimeoutMs: Long,
        readTimeoutMs: Long,
        writeTimeoutMs: Long,
        enableLogging: Boolean,
    ): OkHttpClient {
        // Interceptor order is auth, then refresh, then logging, so the refresh step sees the
        // Authorization header already set and the logger records each attempt, a replay included.
        val builder = OkHttpClient.Builder()
            .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
            .writeTimeout(writeTimeoutMs, TimeUnit.MILLISECONDS)
            // 端到端兜底：无论是连接/读/写哪一段卡住，都在此给出硬上限，避免上层一直转圈。
            .callTimeout(CALL_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            // PING 心跳：及时发现半开连接。
            .pingInterval(PING_INTERVAL_MS, TimeUnit.MILLISECONDS)
            // 连接失败时允许 OkHttp 自动重试。
            .retryOnConnectionFailure(true)
            .addInterceptor(AuthInterceptor(tokenProvider))
            .addInterceptor(TokenRefreshInterceptor())
        if (enableLogging) {
            builder.addInterceptor(HttpLoggingInterceptor { msg -> Logger.d(LOG_TAG, msg) }.apply {
                level = HttpLoggingInterceptor.Level.BASIC
            })
        }
        return builder.build()
    }

    /** 自动注入 Bearer Token；公开接口（token 为空）不注入。 */
    private class AuthInterceptor(
        private val tokenProvider: () -> String?,
    ) : Interceptor {
        /**
         * Runs for every call on both clients and reads the token per request, so a refreshed
         * token is used by the next call.
         */
        override fun intercept(chain: Interceptor.Chain): Response {
            val token = tokenProvider()
            val request = chain.request()
            // A header already set by the caller is left as is, and a blank or null token leaves
            // the request unauthenticated.
            val withAuth = if (!token.isNullOrBlank() && request.header(HEADER_AUTHORIZATION) == null) {
                request.newBuilder().header(HEADER_AUTHORIZATION, "$BEARER $token").build()
            } else request
            return chain.proceed(withAuth)
        }
    }

    /** 标记「已重放」，防止重放后再 401 造成死循环。 */
    private object RetryMarker

    /** 收到 1003 时静默 refresh 并重放**当前**请求一次（非全局队列）。已带重放标记则不再重放。 */
    private inner class TokenRefreshInterceptor : Interceptor {
        /**
         * lock serializes refreshOnce across concurrent calls on this client; lastRefreshAt
         * records when the last refresh attempt ended, successful or not.
         */
        private val lock = Any()
        // 避免「同时多个请求同时 401 → 重复触发 refresh」放大压力；同 5 秒内只发起一次 refresh。
        private val lastRefreshAt = AtomicLong(0L)

        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val response = chain.proceed(request)
            // Only a 401 that is a first attempt, carried a Bearer header, has no "/auth/" in its
            // path and whose body code is TOKEN_EXPIRED triggers refresh; every other response is
            // returned untouched.
            if (response.code != HTTP_UNAUTHORIZED) return response
            // 已经是重放请求
            if (request.tag(RetryMarker::class.java) != null) return response
            // 没有携带 Bearer 的请求不需要触发 refresh
            if (request.header(HEADER_AUTHORIZATION) == null) return response
            if (request.url.encodedPath.contains("/auth/")) return response

            // peekBody copies at most 64 KiB without consuming the body, so the original response
            // can still be returned and read by readResponse.
            val body = runCatching { response.peekBody(MAX_PEEK_BYTES).string() }.getOrNull()
            val code = extractCode(body)
            if (code != ErrorCode.TOKEN_EXPIRED) return response
            Logger.i(TAG, "收到 1003，尝试静默 refresh 并重放一次")

            // Runs on the OkHttp dispatcher thread and blocks it until refresh ends; on failure
            // onAuthFailure is invoked on that same thread and the 401 is passed on.
            if (!refreshOnce()) {
                Logger.w(TAG, "")
                onAuthFailure()
                return response
            }
            // 关闭上一次 response 后带新 token 重放。
            response.close()
            // The replay is tagged with RetryMarker so a second 401 returns at once, and its
            // Authorization header is overwritten with whatever tokenProvider returns now.
            val retried = request.newBuilder()
                .tag(RetryMarker::class.java, RetryMarker)
                .header(HEADER_AUTHORIZATION, "$BEARER ${tokenProvider().orEmpty()}")
                .build()
            return chain.proceed(retried)
        }

        private fun refreshOnce(): Boolean {
            synchronized(lock) {
                // 5 秒内已经 refresh 过一次：直接视为成功，避免再发第二轮请求。
                val now = System.currentTimeMillis()
                // Example: a refresh ending at t=10 000 ms sets lastRefreshAt; a 1003 at t=13 000
                // ms sees 3 000 < 5 000 and replays without refreshing, whether or not that
                // earlier refresh succeeded.
                if (now - lastRefreshAt.get() < REFRESH_MIN_INTERVAL_MS) return true
                // runBlocking bridges the suspend refresher onto IO; any exception it throws is
                // logged and counted as false.
                val ok = runCatching { runBlocking(Dispatchers.IO) { tokenRefresher() } }
                    .getOrElse { false.also { _ -> Logger.w(TAG, "", it) } }
                // Stamped after refresh completes, so the 5 s window starts from its end, not its
                // start.
                lastRefreshAt.set(System.currentTimeMillis())
                return ok
            }
        }

        /**
         * Yields the code as text, or null for a blank, non-JSON or non-object body or a missing
         * or non-primitive code; runCatching swallows parse errors.
         */
        private fun extractCode(body: String?): String? {
            if (body.isNullOrBlank()) return null
            return runCatching {
                val root = JsonParser.parseString(body).takeIf { it.isJsonObject }?.asJsonObject ?: return@runCatching null
                root.get("code")?.takeIf { it.isJsonPrimitive }?.asString
            }.getOrNull()
        }
    }

    companion object {
        private const val TAG = "HttpClient"
        private const val LOG_TAG = "HTTP"
        private const val HEADER_AUTHORIZATION = "Authorization"
        private const val BEARER = "Bearer"
        private const val HTTP_UNAUTHORIZED = 401

        private const val CONNECT_TIMEOUT_MS = 15_000L
        private const val READ_TIMEOUT_MS = 25_000L
        private const val WRITE_TIMEOUT_MS = 25_000L
        private const val UPLOAD_TIMEOUT_MS = 120_000L
        /**
         * The call timeout spans the whole call, replay included, so uploadClient stops at 150 s
         * although its read and write timeouts are 120 s each.
         */
        private const val CALL_TIMEOUT_MS = 150_000L
        /** PING 心跳间隔（20s）。 */
        const val PING_INTERVAL_MS = 20_000L

        /** peekBody 最多读取的错误响应 body 字节（避免给 401 探测带来大流量）。 */
        private const val MAX_PEEK_BYTES = 64L * 1024L
        /** 1003 时 refresh 之间互斥去重窗口（5 秒）。 */
        private const val REFRESH_MIN_INTERVAL_MS = 5_000L
        /** 默认错误描述。 */
        private const val DEFAULT_ERROR_MESSAGE = ""

        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

        /** 方法需携带请求体（未提供时补 `{}`）；GET/HEAD/OPTIONS 绝不带体。 */
        private val METHODS_REQUIRING_BODY = setOf("POST", "PUT", "PATCH", "PROPPATCH", "REPORT")

        /**
         * A byte-backed body can be written for any number of requests, so one shared instance
         * serves every bodiless POST/PUT/PATCH.
         */
        private val EMPTY_JSON_BODY = "{}".toRequestBody(JSON_MEDIA_TYPE)
    }
}

/**
 * Reified T lets TypeToken capture full generic types such as List<Item>, which call passes to
 * Gson and successOrUnit; get<Unit> ignores the data.
 */
suspend inline fun <reified T> HttpClient.get(
    path: String,
    query: Map<String, String> = emptyMap(),
): ApiResult<T> = call("GET", path, query, null, object : TypeToken<T>() {}.type)

/**
 * A null body still sends "{}" through call's fallback for POST.
 */
suspend inline fun <reified T> HttpClient.post(
    path: String,
    body: Any? = null,
    query: Map<String, String> = emptyMap(),
): ApiResult<T> = call("POST", path, query, body, object : TypeToken<T>() {}.type)

suspend inline fun <reified T> HttpClient.put(
    path: String,
    body: Any? = null,
    query: Map<String, String> = emptyMap(),
): ApiResult<T> = call("PUT", path, query, body, object : TypeToken<T>() {}.type)

suspend inline fun <reified T> HttpClient.patch(
    path: String,
    body: Any? = null,
    query: Map<String, String> = emptyMap(),
): ApiResult<T> = call("PATCH", path, query, body, object : TypeToken<T>() {}.type)

/**
 * DELETE is not in METHODS_REQUIRING_BODY, so a null body sends no body at all.
 */
suspend inline fun <reified T> HttpClient.delete(
    path: String,
    body: Any? = null,
    query: Map<String, String> = emptyMap(),
): ApiResult<T> = call("DELETE", path, query, body, object : TypeToken<T>() {}.type)

/** 给 OkHttp 加协程等待 */
suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
    enqueue(object : Callback {
        override fun onResponse(call: Call, response: Response) {
            // The isActive guard keeps an already cancelled continuation from being resumed.
            if (cont.isActive) cont.resume(response)
        }
        override fun onFailure(call: Call, e: IOException) {
            if (cont.isActive) cont.resumeWithException(e)
        }
    })
    // Cancelling the coroutine cancels the OkHttp call, whose later IOException the isActive check
    // ignores.
    cont.invokeOnCancellation { cancel() }
}

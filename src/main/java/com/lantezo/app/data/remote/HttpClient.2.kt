package com.lantezo.app.data.remote

import com.google.gson.Gson
import com.lantezo.app.core.common.ApiResult
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * OkHttp 客户端封装：自动附加 JWT、处理 401、解析统一响应信封。
 *
 * 所有 REST 调用都通过它，返回 [ApiResult] 而非抛异常。
 */
class HttpClient(
    private val baseUrl: String,                 // 例如 http://192.168.1.10:8080
    private val tokenProvider: () -> String?,    // 取 AccessToken
    private val onUnauthorized: () -> Unit,      // 401 时触发重新登录
    private val gson: Gson = Gson(),
) {
    private val client = OkHttpClient()

    /** 通用调用：method + path + 可选 body(原始JSON字符串或对象) + query */
    @PublishedApi
    internal suspend fun <T> call(
        method: String,
        path: String,
        query: Map<String, String>,
        body: Any?,
        type: java.lang.reflect.Type,
    ): ApiResult<T> = withContext(Dispatchers.IO) {
        try {
            val httpUrl: HttpUrl = (baseUrl.trimEnd('/') + path).toHttpUrl().newBuilder().apply {
                query.forEach { (k, v) -> addQueryParameter(k, v) }
            }.build()

            val builder = Request.Builder().url(httpUrl)
            tokenProvider()?.let { builder.addHeader("Authorization", "Bearer $it") }

            val json = gson.toJson(body ?: emptyMap<String, Any>())
            val requestBody = if (body != null || method == "POST" || method == "PUT" || method == "PATCH") {
                json.toRequestBody("application/json".toMediaTypeOrNull())
            } else null
            // OkHttp rejects POST, PUT and PATCH without a body, so those get "{}" when body is
            // null. GET and DELETE always go bodiless, and any body passed to them is dropped.
            builder.method(method, if (method == "GET" || method == "DELETE") null else (requestBody ?: json.toRequestBody("application/json".toMediaTypeOrNull())))
            if (method == "GET") builder.get()

            val resp = client.newCall(builder.build()).await()
            // A 401 fires onUnauthorized and still returns Error(401). use closes the response on
            // every path.
            resp.use { r ->
                if (r.code == 401) onUnauthorized()
                val text = r.body?.string().orEmpty()
                if (!r.isSuccessful) {
                    return@withContext ApiResult.Error(r.code, readError(text))
                }
                // A 2xx reply is Success only when the envelope code is 200. An empty body parses
                // to null and ends as Error(-1).
                val env = gson.fromJson(text, ApiEnvelope::class.java)
                if (env.code == 200) {
                    @Suppress("UNCHECKED_CAST")
                    ApiResult.Success(gson.fromJson<Any>(env.data, type)) as ApiResult<T>
                } else {
                    ApiResult.Error(env.code, env.msg, env.data)
                }
            }
        } catch (e: IOException) {
            // IOException is caught before Exception, so network failures stay NetworkError.
            ApiResult.NetworkError(e.message ?: "网络连接失败", e)
        } catch (e: Exception) {
            ApiResult.Error(-1, e.message ?: "未知错误")
        }
    }

    /**
     * Falls back to the default text for a non-envelope error body or a blank msg.
     */
    private fun readError(text: String): String = runCatching {
        gson.fromJson(text, ApiEnvelope::class.java).msg.ifBlank { "请求失败" }
    }.getOrDefault("请求失败")
}

/**
 * The reified TypeToken keeps generic arguments, so a T of List<X> keeps its element type.
 */
suspend inline fun <reified T> HttpClient.get(
    path: String,
    query: Map<String, String> = emptyMap(),
): ApiResult<T> = call("GET", path, query, null, object : com.google.gson.reflect.TypeToken<T>() {}.type)

suspend inline fun <reified T> HttpClient.post(
    path: String,
    body: Any? = null,
    query: Map<String, String> = emptyMap(),
): ApiResult<T> = call("POST", path, query, body, object : com.google.gson.reflect.TypeToken<T>() {}.type)

suspend inline fun <reified T> HttpClient.put(
    path: String,
    body: Any? = null,
    query: Map<String, String> = emptyMap(),
): ApiResult<T> = call("PUT", path, query, body, object : com.google.gson.reflect.TypeToken<T>() {}.type)

suspend inline fun <reified T> HttpClient.patch(
    path: String,
    body: Any? = null,
    query: Map<String, String> = emptyMap(),
): ApiResult<T> = call("PATCH", path, query, body, object : com.google.gson.reflect.TypeToken<T>() {}.type)

suspend inline fun <reified T> HttpClient.delete(
    path: String,
    body: Any? = null,
    query: Map<String, String> = emptyMap(),
): ApiResult<T> = call("DELETE", path, query, body, object : com.google.gson.reflect.TypeToken<T>() {}.type)

/** 给 OkHttp 加协程等待 */
suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
    enqueue(object : Callback {
        override fun onResponse(call: Call, response: Response) {
            // After cancellation a late result is ignored instead of resuming twice.
            if (cont.isActive) cont.resume(response)
        }
        override fun onFailure(call: Call, e: IOException) {
            if (cont.isActive) cont.resumeWithException(e)
        }
    })
    // Cancelling the coroutine cancels the call, which then reaches onFailure.
    cont.invokeOnCancellation { cancel() }
}

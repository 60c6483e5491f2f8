// Stand-in for the LanteZo chat server, used by the tests and the start: REST routing and the
// `{ok, code, message, data}` envelope the app's HttpClient reads.
package com.lantezo.stub

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

/** A refused request: HTTP [status] and a business [code] as the app's ErrorCode spells it. */
class StubError(val status: Int, val code: String, message: String) : RuntimeException(message)

/** Shared Gson; null map values are left out. */
internal val gson = Gson()

/** One REST request as a handler sees it. */
class Call(val request: RecordedRequest, val params: Map<String, String>, private val accounts: Accounts) {
    /** The request's query parameter [name]. */
    fun query(name: String): String? = request.requestUrl?.queryParameter(name)

    /** The JSON body (an empty object when there is none). */
    val body: JsonObject by lazy {
        runCatching { JsonParser.parseString(request.body.readUtf8()).asJsonObject }.getOrNull() ?: JsonObject()
    }

    /** String field [name] of the JSON body. */
    fun str(name: String): String? = body.str(name)

    /** The caller's session from the Bearer header; 401 (1002 unknown, 1003 expired) otherwise. */
    val session: Accounts.Session by lazy { accounts.authenticate(bearer(request.getHeader("Authorization"))) }
}

/** Routes `METHOD /path/{param}` to handlers; a handler's return value becomes the envelope's data. */
class Router(private val accounts: Accounts) {
    private class Route(val method: String, val parts: List<String>, val handler: (Call) -> Any)

    private val routes = mutableListOf<Route>()

    /** Adds a route; `{name}` segments are captured into [Call.params]. */
    fun add(method: String, path: String, handler: (Call) -> Any) {
        routes += Route(method, path.trim('/').split('/'), handler)
    }

    /** Answers [request]: the handler's MockResponse as is, other values as success data, errors as envelopes. */
    fun dispatch(request: RecordedRequest): MockResponse {
        val segments = request.requestUrl?.pathSegments.orEmpty()
        // Literal segments win over `{param}` ones, so /api/users/search is never taken for a user id.
        for (route in routes.sortedByDescending { r -> r.parts.count { !it.startsWith("{") } }) {
            if (route.method != request.method || route.parts.size != segments.size) continue
            val params = HashMap<String, String>()
            val match = route.parts.indices.all { i ->
                val p = route.parts[i]
                if (p.startsWith("{")) { params[p.trim('{', '}')] = segments[i]; true } else p == segments[i]
            }
            if (!match) continue
            return try {
                when (val out = route.handler(Call(request, params, accounts))) {
                    is MockResponse -> out
                    else -> envelope(200, mapOf("ok" to true, "code" to "0", "message" to "ok", "data" to out))
                }
            } catch (e: StubError) {
                errorResponse(e)
            } catch (e: Exception) {
                errorResponse(StubError(500, "9001", e.toString()))
            }
        }
        return errorResponse(StubError(404, "1005", "no route ${request.method} ${request.path}"))
    }
}

/** An error envelope with a non-2xx status. */
fun errorResponse(e: StubError): MockResponse =
    envelope(e.status, mapOf("ok" to false, "code" to e.code, "message" to e.message))

private fun envelope(status: Int, body: Map<String, Any?>): MockResponse = MockResponse()
    .setResponseCode(status)
    .setHeader("Content-Type", "application/json; charset=utf-8")
    .setBody(gson.toJson(body))

/** The token of an `Authorization: Bearer <token>` header. */
fun bearer(header: String?): String? = header?.removePrefix("Bearer")?.trim()?.ifBlank { null }

/** String member [name], or null when absent or not a primitive. */
fun JsonObject.str(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString

/** Number member [name], or null when absent or not a number. */
fun JsonObject.long(name: String): Long? = runCatching { get(name)?.takeIf { it.isJsonPrimitive }?.asLong }.getOrNull()

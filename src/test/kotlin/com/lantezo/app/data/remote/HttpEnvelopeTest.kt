/*
 * Drives HttpClient against a local MockWebServer and checks how each kind of answer becomes an
 * ApiResult. Each case queues one canned response and then makes one call, so responses are used
 * in the order they are queued. The client gets the server's root URL, no token, a refresher that
 * returns false, and no logging.
 */
package com.lantezo.app.data.remote

import com.lantezo.app.core.common.ApiResult
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** How HttpClient reads an answer: the `{ok, code, message, data}` envelope, a bare body, an HTTP error, a cut-off body. */
@RunWith(RobolectricTestRunner::class)
class HttpEnvelopeTest {

    /**
     * The server starts at construction, so its URL exists before the client below asks for it.
     * stop() shuts it down after each test.
     */
    private val server = MockWebServer().apply { start() }
    private val http = HttpClient(
        baseUrlProvider = { server.url("/").toString() },
        tokenProvider = { null },
        tokenRefresher = { false },
        enableLogging = false,
    )

    @After
    fun stop() = server.shutdown()

    /**
     * Queues one response with the given status and body, then makes one blocking GET that decodes
     * into Map.
     */
    private fun answer(status: Int, body: String): ApiResult<Map<String, Any>> = runBlocking {
        server.enqueue(MockResponse().setResponseCode(status).setBody(body))
        http.call("GET", "/api/x", type = Map::class.java)
    }

    @Test
    fun readsEnvelopeBareBodyAndErrors() {
        // The cases run in this order. An envelope with ok true yields its data. ok false yields
        // code and message even under status 200. A 409 keeps the envelope's code. A body without
        // the envelope is taken whole as data. An empty 413 body gives code 5002.
        assertEquals(mapOf("a" to "b"), (answer(200, """{"ok":true,"code":"0","data":{"a":"b"}}""") as ApiResult.Success).data)
        val refused = answer(200, """{"ok":false,"code":"2002","message":"bad"}""") as ApiResult.Failure
        assertEquals("2002" to "bad", refused.code to refused.message)
        assertEquals("2001", (answer(409, """{"ok":false,"code":"2001","message":"taken"}""") as ApiResult.Failure).code)
        assertEquals(mapOf("a" to "b"), (answer(200, """{"a":"b"}""") as ApiResult.Success).data)
        assertEquals("5002", (answer(413, "") as ApiResult.Failure).code)
    }

    @Test
    fun bodyCutOffIsANetworkFailure() = runBlocking {
        // DISCONNECT_DURING_RESPONSE_BODY drops the socket while the body is being sent. The
        // failed read must map to LOCAL_NETWORK, not to a server code.
        server.enqueue(MockResponse().setBody("{\"ok\":true}").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
        val r = http.call<Unit>("POST", "/api/x", type = Unit::class.java)
        assertEquals("LOCAL_NETWORK", (r as ApiResult.Failure).code)
    }
}

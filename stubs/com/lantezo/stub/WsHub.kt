// Stand-in for the LanteZo chat server, used by the tests and the start: the WebSocket at /ws
// (Bearer on the upgrade, auth_ok pushed on open, heartbeat_ack, `res` replies to commands, pushes, kicks).
package com.lantezo.stub

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

/**
 * Open sockets by user and device, and the frame handlers other parts register.
 *
 * @param welcome the `auth_ok` fields besides userId and serverTime (lastSeq, unreadTotal) for a user.
 */
class WsHub(
    private val lock: Any,
    private val accounts: Accounts,
    private val welcome: (userId: String) -> Map<String, Any?>,
) {
    /** One open socket of [userId] on [deviceId]. */
    class Conn(val userId: String, val deviceId: String, val socket: WebSocket)

    private val conns = mutableListOf<Conn>()
    private val commands = HashMap<String, (Conn, JsonObject) -> Any>()
    private val events = HashMap<String, (Conn, JsonObject) -> Unit>()

    /** Number of open sockets. */
    val connectionCount: Int get() = conns.size

    /** Whether [userId] has an open socket. */
    fun isOnline(userId: String): Boolean = conns.any { it.userId == userId }

    /** Handles command [type] (a frame with reqId): the result becomes the `res` data; a [StubError] an error `res`. */
    fun command(type: String, handler: (Conn, JsonObject) -> Any) {
        commands[type] = handler
    }

    /** Handles fire-and-forget frame [type]. */
    fun on(type: String, handler: (Conn, JsonObject) -> Unit) {
        events[type] = handler
    }

    /** Sends `{type, ts, data}` to every socket of [userId]. */
    fun push(userId: String, type: String, data: Any) {
        conns.filter { it.userId == userId }.forEach { send(it, type, data) }
    }

    /** Closes [userId]'s socket on [deviceId] (all of them when null) with 1000. */
    fun close(userId: String, deviceId: String?) {
        conns.filter { it.userId == userId && (deviceId == null || it.deviceId == deviceId) }.forEach {
            conns.remove(it)
            it.socket.close(1000, "logout")
        }
    }

    /** Sends `kick` with [reason] to [userId]'s sockets on devices other than [deviceId] and drops them; the client closes them. */
    fun kick(userId: String, deviceId: String?, reason: String) {
        conns.filter { it.userId == userId && it.deviceId != deviceId }.forEach {
            send(it, "kick", mapOf("reason" to reason))
            conns.remove(it)
        }
    }

    /** Closes every socket. */
    fun closeAll() {
        conns.toList().forEach { close(it.userId, it.deviceId) }
    }

    /** Answers an upgrade to /ws: 401 for a missing, unknown or expired token, else the socket. */
    fun upgrade(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val session = try {
            accounts.authenticate(bearer(request.getHeader("Authorization")) ?: url.queryParameter("token"))
        } catch (e: StubError) {
            return errorResponse(e)
        }
        val deviceId = url.queryParameter("deviceId") ?: session.deviceId ?: "default"
        return MockResponse().withWebSocketUpgrade(Listener(session.userId, deviceId))
    }

    private inner class Listener(private val userId: String, private val deviceId: String) : WebSocketListener() {
        private var conn: Conn? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) {
                // A new socket of the same device replaces the old one quietly: no frames go to the old one.
                conns.removeAll { it.userId == userId && it.deviceId == deviceId }
                val c = Conn(userId, deviceId, webSocket).also { conn = it; conns += it }
                accounts.users[userId]?.lastSeenAt = System.currentTimeMillis()
                send(c, "auth_ok", mapOf("userId" to userId, "serverTime" to System.currentTimeMillis()) + welcome(userId))
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(lock) { conn?.let { frame(it, text) } }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            gone()
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone()

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()

        private fun gone() {
            synchronized(lock) {
                conn?.let { conns.remove(it) }
                accounts.users[userId]?.lastSeenAt = System.currentTimeMillis()
            }
        }
    }

    private fun frame(c: Conn, text: String) {
        val frame = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return
        val type = frame.str("type").orEmpty()
        val reqId = frame.str("reqId")
        val data = frame.get("data")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        when {
            type == "heartbeat" ->
                send(c, "heartbeat_ack", mapOf("t" to (data.long("t") ?: 0L), "serverTime" to System.currentTimeMillis()))
            reqId != null -> {
                // WsClient reads `res` twice (handleRes, then sendCommandData), so the ok data is nested once more.
                val res = try {
                    val handler = commands[type] ?: throw StubError(400, "1001", "未知命令 $type")
                    mapOf("ok" to true, "data" to mapOf("ok" to true, "data" to handler(c, data)))
                } catch (e: StubError) {
                    mapOf("ok" to false, "error" to mapOf("code" to e.code, "message" to e.message))
                }
                send(c, "res", res, reqId)
            }
            else -> events[type]?.invoke(c, data)
        }
    }

    private fun send(conn: Conn, type: String, data: Any, reqId: String? = null) {
        conn.socket.send(gson.toJson(mapOf("type" to type, "ts" to System.currentTimeMillis(), "reqId" to reqId, "data" to data)))
    }
}

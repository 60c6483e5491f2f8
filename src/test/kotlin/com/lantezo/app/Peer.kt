package com.lantezo.app

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * A second account on the chat server's stand-in at [baseUrl], driven the way another client would:
 * it registers over REST, calls REST with its own Bearer token, and talks on its own WebSocket, keeping every
 * frame pushed to it.
 */
class Peer(private val baseUrl: String, username: String, val nickname: String) {
    private val http = OkHttpClient()
    private val gson = Gson()
    private val frames = CopyOnWriteArrayList<JsonObject>()

    /** The peer's user id. */
    val userId: String
    private val token: String
    private val socket: WebSocket

    init {
        val body = gson.toJson(mapOf("username" to username, "password" to "peer-secret-1", "nickname" to nickname))
        val request = Request.Builder().url("$baseUrl/api/auth/register").post(body.toRequestBody("application/json".toMediaType()))
        val data = http.newCall(request.build()).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject["data"].asJsonObject }
        userId = data["user"].asJsonObject["id"].asString
        token = data["accessToken"].asString
        val upgrade = Request.Builder().url("$baseUrl/ws?deviceId=peer-$username").header("Authorization", "Bearer $token")
        socket = http.newWebSocket(upgrade.build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                frames += JsonParser.parseString(text).asJsonObject
            }
        })
        await("auth_ok")
    }

    /** Sends a frame of [type] with [data]. */
    fun send(type: String, data: Map<String, Any?>) {
        socket.send(gson.toJson(mapOf("type" to type, "ts" to System.currentTimeMillis(), "data" to data)))
    }

    /** Sends [text] to user [toUserId] and returns the seq the server's ack gives it. */
    fun sendText(toUserId: String, text: String): Long = sendMessage(toUserId, "text", text)

    /** Sends [text] to group [groupId] and returns its acked seq. */
    fun sendToGroup(groupId: String, text: String): Long = sendMessage("", "text", text, convId = "g:$groupId")

    /** Sends a message of [contentType] with [text] or [attachment] to user [toUserId] (or [convId]); returns its acked seq. */
    fun sendMessage(
        toUserId: String, contentType: String, text: String?, attachment: Map<String, Any?>? = null, convId: String = "u:$toUserId",
    ): Long {
        val clientMsgId = UUID.randomUUID().toString()
        send("send_message", mapOf(
            "clientMsgId" to clientMsgId, "conversationId" to convId, "conversationType" to if (convId.startsWith("g:")) "group" else "single",
            "contentType" to contentType, "text" to text, "attachment" to attachment, "createdAt" to System.currentTimeMillis(),
        ))
        return await("ack") { it["clientMsgId"].asString == clientMsgId }["seq"].asLong
    }

    /** Reports the chat with user [userId] read up to [seq]. */
    fun read(userId: String, seq: Long) = send("read_receipt", mapOf("conversationId" to "u:$userId", "upToSeq" to seq))

    /** Waits up to 15 s for a pushed frame of [type] whose data matches [match], and returns that data. */
    fun await(type: String, match: (JsonObject) -> Boolean = { true }): JsonObject {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            frames.firstOrNull { it["type"].asString == type && match(it["data"].asJsonObject) }?.let { return it["data"].asJsonObject }
            Thread.sleep(20)
        }
        throw AssertionError("no $type frame among ${frames.map { it["type"] }}")
    }

    /** Calls [path] and returns the envelope's data; fails on a refused call. */
    fun call(method: String, path: String, body: Any? = null): JsonObject {
        val request = Request.Builder()
            .url(baseUrl + path)
            .method(method, body?.let { gson.toJson(it).toRequestBody("application/json".toMediaType()) })
            .header("Authorization", "Bearer $token")
            .build()
        http.newCall(request).execute().use { response ->
            val json = JsonParser.parseString(response.body!!.string()).asJsonObject
            check(response.isSuccessful) { "$method $path: ${response.code} $json" }
            return json["data"].asJsonObject
        }
    }

    /** Creates group [name] with [memberIds] and returns its id. */
    fun createGroup(name: String, vararg memberIds: String): String =
        call("POST", "/api/groups", mapOf("name" to name, "memberIds" to memberIds.toList()))["group"].asJsonObject["id"].asString

    /** Sends a friend request to [userId] and returns its id. */
    fun requestFriend(userId: String, message: String = ""): String =
        call("POST", "/api/friend-requests", mapOf("toUserId" to userId, "message" to message))["request"].asJsonObject["id"].asString
}

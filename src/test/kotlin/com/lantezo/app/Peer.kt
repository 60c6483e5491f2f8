package com.lantezo.app

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Another client of the chat server's stand-in, driven over HTTP the way a second app would:
 * it registers itself, then calls REST with its own Bearer token.
 */
class Peer(private val baseUrl: String, val username: String, val nickname: String) {
    private var token: String? = null

    /** The peer's user id on the server. */
    val id: String

    init {
        val auth = call("POST", "/api/auth/register", mapOf("username" to username, "password" to "secret-123", "nickname" to nickname))
        token = auth["accessToken"].asString
        id = auth["user"].asJsonObject["id"].asString
    }

    /** Calls [path] and returns the envelope's data; fails on a refused call. */
    fun call(method: String, path: String, body: Any? = null): JsonObject {
        val request = Request.Builder()
            .url(baseUrl + path)
            .method(method, body?.let { Gson().toJson(it).toRequestBody("application/json".toMediaType()) })
            .apply { token?.let { header("Authorization", "Bearer $it") } }
            .build()
        client.newCall(request).execute().use { response ->
            val json = JsonParser.parseString(response.body!!.string()).asJsonObject
            check(response.isSuccessful) { "$method $path: ${response.code} $json" }
            return json["data"].asJsonObject
        }
    }

    /** Sends a friend request to [userId] and returns its id. */
    fun requestFriend(userId: String, message: String = ""): String =
        call("POST", "/api/friend-requests", mapOf("toUserId" to userId, "message" to message))["request"].asJsonObject["id"].asString

    private companion object {
        val client = OkHttpClient()
    }
}

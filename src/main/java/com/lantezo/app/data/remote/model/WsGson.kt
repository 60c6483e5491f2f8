package com.lantezo.app.data.remote.model

import com.google.gson.Gson
import com.google.gson.JsonObject

/**
 * WebSocket 帧与 payload 的共享 Gson。每个 DTO 都用 @SerializedName 固定字段名，因此不设命名策略。
 */
object WsGson {
    val gson: Gson = Gson()

    /** 把 payload 序列化为 JsonObject；不是 JSON 对象时抛异常。 */
    fun toJsonObject(value: Any?): JsonObject = gson.toJsonTree(value).asJsonObject

    /** 把 JsonObject 解析为 [type]；为 null 或解析失败时返回 null。 */
    fun <T> fromJsonObject(obj: JsonObject?, type: Class<T>): T? =
        if (obj == null) null else runCatching { gson.fromJson(obj, type) }.getOrNull()
}

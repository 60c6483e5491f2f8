/*
 * Room converter that stores MessageAttachment as Gson JSON text. Null, blank text and Gson errors
 * all map to null instead of throwing, so a malformed column reads as no attachment.
 */
package com.lantezo.app.data.local.db

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.lantezo.app.data.local.model.MessageAttachment

/** 消息附件 ↔ JSON 字符串；解析失败返回 null。 */
class Converters {
    private val gson = Gson()

    @TypeConverter
    fun attachmentToJson(value: MessageAttachment?): String? = value?.let {
        runCatching { gson.toJson(it) }.getOrNull()
    }

    @TypeConverter
    fun jsonToAttachment(json: String?): MessageAttachment? {
        if (json.isNullOrBlank()) return null
        return runCatching { gson.fromJson(json, MessageAttachment::class.java) }.getOrNull()
    }
}

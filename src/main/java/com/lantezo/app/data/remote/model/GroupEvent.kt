/*
 * Models one group event read from JSON by Gson, with every field keyed by its annotation.
 */
package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

// 群组事件 payload 共用结构；action 区分事件类型
data class GroupEvent(
    @SerializedName("action") val action: String,
    @SerializedName("groupId") val groupId: String,
    @SerializedName("groupName") val groupName: String? = null,
    @SerializedName("operatorId") val operatorId: String? = null,
    @SerializedName("memberIds") val memberIds: List<String> = emptyList(),
    @SerializedName("conversationId") val conversationId: String? = null
) {
    /**
     * These are the expected action values. Action stays a plain String, so callers compare
     * against these, and any other value matches none.
     */
    companion object {
        const val ACTION_CREATED = "created"
        const val ACTION_MEMBER_ADDED = "member_added"
        const val ACTION_MEMBER_REMOVED = "member_removed"
        const val ACTION_RENAMED = "renamed"
        const val ACTION_DISMISSED = "dismissed"
    }
}

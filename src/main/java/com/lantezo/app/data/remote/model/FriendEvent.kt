package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * 通讯录 / 好友变动实时事件 payload。
 *
 * 字段：
 *  - action        ：事件类型，"added" | "removed"
 *  - userId        ：对方/目标用户 id
 *  - nickname      ：对方昵称（可选）
 *  - avatar        ：对方头像（可选）
 *  - conversationId：会话 id（可选）
 */
data class FriendEvent(
    @SerializedName("action")
    val action: String,

    @SerializedName("userId")
    val userId: String,

    @SerializedName("nickname")
    val nickname: String? = null,

    @SerializedName("avatar")
    val avatar: String? = null,

    @SerializedName("conversationId")
    val conversationId: String? = null,
) {
    /**
     * These are the only two documented action values. Because action is a plain String, any other
     * text still deserializes, so readers must handle unknown values.
     */
    companion object {
        const val ACTION_ADDED = "added"
        const val ACTION_REMOVED = "removed"
    }
}

package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * 联系人（好友）列表中的一项。
 *
 * 字段：
 *  - id        ：好友用户 uid
 *  - username  ：好友账号
 *  - nickname  ：好友昵称
 *  - avatarKey ：好友头像（可空）
 *  - remark    ：备注名（可空）
 *  - createdAt ：成为好友时间（可空）
 */
data class FriendDto(
    @SerializedName("id")
    val id: String,

    @SerializedName("username")
    val username: String,

    @SerializedName("nickname")
    val nickname: String,

    @SerializedName("avatarKey")
    val avatarKey: String? = null,

    @SerializedName("remark")
    val remark: String? = null,

    @SerializedName("createdAt")
    val createdAt: Long? = null,
)

package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * User item returned by a user search.
 *
 * [relation] holds one of the RELATION_* values.
 */
data class SearchUserDto(
    @SerializedName("id")
    val id: String,
    @SerializedName("username")
    val username: String,
    @SerializedName("nickname")
    val nickname: String,
    @SerializedName("avatarKey")
    val avatarKey: String? = null,
    @SerializedName("relation")
    val relation: String? = null,
) {
    /**
     * Plain strings rather than an enum, so Gson accepts any text for [relation]; these must match
     * the wire values exactly.
     */
    companion object {
        const val RELATION_NONE = "none"
        const val RELATION_FRIEND = "friend"
        const val RELATION_PENDING = "pending"
        const val RELATION_REQUESTED = "requested"
    }
}

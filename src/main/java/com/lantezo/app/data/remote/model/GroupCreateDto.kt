/*
 * Bundles a created group with an optional conversation ID from JSON.
 */
package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

data class GroupCreateDto(
    @SerializedName("group") val group: GroupDto,
    @SerializedName("conversationId") val conversationId: String? = null
)

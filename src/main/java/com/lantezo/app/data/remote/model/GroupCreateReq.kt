/*
 * Carries a group name and member IDs under the same JSON keys as GroupCreateData.
 */
package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

data class GroupCreateReq(
    @SerializedName("name") val name: String,
    @SerializedName("memberIds") val memberIds: List<String>
)

/*
 * Pairs a group id with member ids under the JSON keys groupId and memberIds.
 */
package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

data class GroupInviteData(
    @SerializedName("groupId") val groupId: String,
    @SerializedName("memberIds") val memberIds: List<String>
)

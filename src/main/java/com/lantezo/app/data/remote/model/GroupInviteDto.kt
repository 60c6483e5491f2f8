/*
 * Holds an invite result as a list of added ids and a member count.
 */
package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

data class GroupInviteDto(
    @SerializedName("added") val added: List<String> = emptyList(),
    @SerializedName("memberCount") val memberCount: Int = 0
)

/*
 * Joins one group record with its member records under "group" and "members".
 */
package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

data class GroupDetailDto(
    @SerializedName("group") val group: GroupDto,
    @SerializedName("members") val members: List<GroupMemberDto> = emptyList()
)

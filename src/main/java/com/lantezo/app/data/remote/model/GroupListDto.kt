/*
 * Wraps the GroupBriefDto entries read from the JSON key items.
 */
package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

data class GroupListDto(
    @SerializedName("items") val items: List<GroupBriefDto> = emptyList()
)

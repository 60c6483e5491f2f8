/*
 * Gson wrapper that nests a GroupDto under the JSON key group.
 */
package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

data class GroupUpdateDto(
    @SerializedName("group") val group: GroupDto
)

/*
 * Group name plus member ID list, mapped to "name" and "memberIds".
 */
package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

data class GroupCreateData(
    @SerializedName("name") val name: String,
    @SerializedName("memberIds") val memberIds: List<String>
)

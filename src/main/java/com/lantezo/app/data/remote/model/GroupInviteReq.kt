/*
 * Wraps a list of member ids under the single JSON key memberIds.
 */
package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

data class GroupInviteReq(
    @SerializedName("memberIds") val memberIds: List<String>
)

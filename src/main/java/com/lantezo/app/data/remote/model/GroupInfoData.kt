/*
 * Wraps a single group id under the JSON key groupId.
 */
package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

data class GroupInfoData(
    @SerializedName("groupId") val groupId: String
)

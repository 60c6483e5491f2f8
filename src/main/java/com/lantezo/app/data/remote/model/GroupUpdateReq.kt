/*
 * Gson request body where every field is nullable and defaults to null, so callers can set any
 * subset.
 */
package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

data class GroupUpdateReq(
    @SerializedName("name") val name: String? = null,
    @SerializedName("announcement") val announcement: String? = null,
    @SerializedName("avatarKey") val avatarKey: String? = null
)

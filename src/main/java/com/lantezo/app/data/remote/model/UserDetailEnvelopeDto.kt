package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/** `{user}` 包裹（PATCH /api/users/me）。 */
data class UserDetailEnvelopeDto(
    @SerializedName("user") val user: UserDetailDto,
)

package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/** `{user}` 包裹（GET /api/auth/me）。 */
data class UserEnvelopeDto(
    @SerializedName("user") val user: UserDto,
)

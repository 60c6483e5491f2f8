/*
 * Carries one group's details, mapped by Gson from the JSON keys given in each annotation.
 */
package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * Update time reads the snake_case key updated_at; every other key is camelCase.
 */
data class GroupDto(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("ownerId") val ownerId: String,
    @SerializedName("avatarKey") val avatarKey: String? = null,
    @SerializedName("announcement") val announcement: String? = null,
    @SerializedName("memberCount") val memberCount: Int = 0,
    @SerializedName("createdAt") val createdAt: Long? = null,
    @SerializedName("updated_at") val updatedAt: Long? = null
)

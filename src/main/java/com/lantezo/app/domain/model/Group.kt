/*
 * Immutable group record whose optional fields default to null, empty or zero.
 */
package com.lantezo.app.domain.model

data class Group(
    val id: String,
    val name: String,
    val ownerId: String,
    val avatarKey: String? = null,
    val announcement: String = "",
    val memberCount: Int = 0,
    val updatedAt: Long = 0,
)

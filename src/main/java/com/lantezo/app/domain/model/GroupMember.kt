/*
 * One user's membership in a group, with a derived display name and an owner check.
 */
package com.lantezo.app.domain.model

data class GroupMember(
    val groupId: String,
    val userId: String,
    val nickname: String,
    val nicknameInGroup: String = "",
    val avatarKey: String? = null,
    val role: String = Role.MEMBER,
) {
    /**
     * A blank or whitespace-only in-group nickname falls back to the general nickname.
     */
    val displayName: String get() = nicknameInGroup.ifBlank { nickname }

    val isOwner: Boolean get() = role == Role.OWNER

    object Role {
        const val MEMBER = "member"
        const val ADMIN = "admin"
        const val OWNER = "owner"
    }
}

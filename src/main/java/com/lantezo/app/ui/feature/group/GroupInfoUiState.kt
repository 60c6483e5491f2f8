/*
 * Immutable snapshot of the group info screen: the group, its members, owner flag, leave progress
 * and error code.
 */
package com.lantezo.app.ui.feature.group

import com.lantezo.app.domain.model.Group
import com.lantezo.app.domain.model.GroupMember

/**
 * Defaults describe the state before anything loads: no group, no members, not owner, not leaving,
 * no error.
 */
data class GroupInfoUiState(
    val group: Group? = null,
    val members: List<GroupMember> = emptyList(),
    val selfIsOwner: Boolean = false,
    val leaving: Boolean = false,
    val errorCode: String? = null,
)

/*
 * Holds one immutable search screen snapshot; sentUserIds gathers each user whose friend request
 * succeeded.
 */
package com.lantezo.app.ui.feature.search

import com.lantezo.app.domain.model.User

data class SearchUiState(
    val query: String = "",
    val results: List<User> = emptyList(),
    val searching: Boolean = false,
    val errorCode: String? = null,
    val sentUserIds: Set<String> = emptySet(),
)

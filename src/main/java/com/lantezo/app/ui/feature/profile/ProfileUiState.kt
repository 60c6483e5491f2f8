/*
 * Holds one immutable profile screen snapshot; user starts null and relation starts as "none".
 */
package com.lantezo.app.ui.feature.profile

import com.lantezo.app.domain.model.User

data class ProfileUiState(
    val user: User? = null,
    val loading: Boolean = false,
    val saving: Boolean = false,
    val errorCode: String? = null,
    val relation: String = "none",
)

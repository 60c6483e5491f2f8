/*
 * Immutable snapshot of the contacts screen: lettered friend sections, groups, pending request
 * count and loading flag.
 */
package com.lantezo.app.ui.feature.contact

import com.lantezo.app.domain.model.Group

data class ContactUiState(
    val sections: List<ContactSection> = emptyList(),
    val groups: List<Group> = emptyList(),
    val incomingRequestCount: Int = 0,
    val loading: Boolean = false,
)

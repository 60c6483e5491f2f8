package com.lantezo.app.ui.feature.contact

import com.lantezo.app.domain.model.User

/**
 * Contacts list section: friends grouped by the uppercase initial of their
 * display name, with `'#'` for names whose initial is not a letter.
 */
data class ContactSection(val key: Char, val users: List<User>)

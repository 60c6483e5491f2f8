/*
 * Enumerates four bottom bar icon kinds, named and ordered like HomeTab's entries.
 */
package com.lantezo.app.ui.feature.home

internal enum class BottomBarIcon {
    CHAT,
    CONTACT,
    DISCOVER,
    ME
}

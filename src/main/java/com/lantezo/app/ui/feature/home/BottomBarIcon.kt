package com.lantezo.app.ui.feature.home

/**
 * Same four entries as HomeTab, in the same order.
 */
private enum class BottomBarIcon {
    CHAT,
    CONTACT,
    DISCOVER,
    ME
}

package com.lantezo.app.ui.feature.home

/**
 * Top-level private, so visible only within this file.
 */
internal enum class HomeTab {
    CHAT,
    CONTACT,
    DISCOVER,
    ME
}

package com.lantezo.app.ui.feature.home

/**
 * Internal, shared by HomeScreen and its bottom bar.
 */
internal enum class HomeTab {
    CHAT,
    CONTACT,
    DISCOVER,
    ME
}

package com.lantezo.app.ui.feature.home

/**
 * Single entry; internal, used by ConversationListScreen.
 */
internal enum class IconKind {
    NEW
}

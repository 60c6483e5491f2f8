package com.lantezo.app.ui.feature.home

/**
 * Single entry; top-level private, so usable only in this file.
 */
internal enum class IconKind {
    NEW
}

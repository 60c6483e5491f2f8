package com.lantezo.app.ui.feature.home

/**
 * Single entry; top-level private, so usable only in this file.
 */
private enum class IconKind {
    NEW
}

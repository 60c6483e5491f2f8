/*
 * Names the icons that shared UI code can ask for; the enum holds only identifiers.
 */
package com.lantezo.app.ui.feature.common

/**
 * 项目内图标 glyph 标识。
 */
internal enum class IconGlyph {
    BACK,
    CLOSE,
    MORE,
    SEARCH,
    ADD,
    CHECK,
    ARROW_FORWARD,
    SETTINGS,
    PERSON,
    GROUP,
    CAMERA,
    GALLERY,
    FILE,
    SEND,
    TRASH,
    SAVE,
    LOGOUT,
}

/*
 * Enumerates three input modes, TEXT, RECORD and MORE, with no attached behaviour.
 */
package com.lantezo.app.ui.feature.chat

enum class InputMode {
    TEXT,
    RECORD,
    MORE
}

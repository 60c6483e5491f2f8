/*
 * Names four chat actions as enum constants, whose ordinals follow declaration order.
 */
package com.lantezo.app.ui.feature.chat

enum class MoreAction {

    GALLERY,

    CAMERA,

    FILE,

    VIDEO,
}

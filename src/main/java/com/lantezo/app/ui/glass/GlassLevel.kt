package com.lantezo.app.ui.glass

/**
 * The app's glass levels.
 */
enum class GlassLevel {
    /** Container. */
    L2_CONTAINER,

    /** Card. */
    L3_CARD,

    /** Control. */
    L4_CONTROL,

    /** Sent bubble. */
    BUBBLE_SENT,

    /** Received bubble. */
    BUBBLE_RECEIVED,
}

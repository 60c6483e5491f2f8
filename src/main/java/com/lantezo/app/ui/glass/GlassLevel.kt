package com.lantezo.app.ui.glass

/**
 * Níveis de vidro do app.
 */
enum class GlassLevel {
    /** Container. */
    L2_CONTAINER,

    /** Card. */
    L3_CARD,

    /** Controle. */
    L4_CONTROL,

    /** Bolha enviada. */
    BUBBLE_SENT,

    /** Bolha recebida. */
    BUBBLE_RECEIVED,
}

package com.lantezo.app.ui.glass

/**
 * Nível de fidelidade visual do vidro.
 */
enum class GlassQuality {
    /**
     * The entries are declared from highest fidelity down to OFF.
     */
    HIGH,
    BALANCED,
    OFF,
}

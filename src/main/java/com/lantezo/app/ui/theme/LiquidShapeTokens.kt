package com.lantezo.app.ui.theme

import androidx.compose.ui.unit.dp

/** Corner radius tokens. */
object LiquidShapeTokens {
    /**
     * Far larger than any control, so corner rounding caps out and shapes become full pills.
     */
    val capsuleDp = 999.dp
    val containerDp = 32.dp
    val cardDp = 24.dp
    val controlDp = 16.dp
    val bubbleDp = 20.dp
    /** Radius of the bubble tail corner. */
    val bubbleTailDp = 6.dp
    val dialogDp = 28.dp
    val sheetDp = 28.dp
    val toastDp = 20.dp
    val mediaDp = 12.dp
}

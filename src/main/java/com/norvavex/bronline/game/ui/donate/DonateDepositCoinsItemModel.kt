package com.norvavex.bronline.game.ui.donate

/**
 * One coin product as the donate shop shows it.
 */
data class DonateDepositCoinsItemModel(
    val title: String,
    val amountLabel: String,
    val description: String,
    val oldPrice: Int,
    val priceActual: Int,
    val isPriceChangeable: Boolean,
    val priceSalePercent: Int,
)

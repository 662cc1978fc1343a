package com.norvavex.bronline.game.core.utils.payment

/**
 * The coin products sold in the donate shop. Prices are in rubles and sales in percent; the
 * "with double" figures apply while the double-coins offer runs.
 */
object BillingInfo {

    val billingObj = listOf(
        BillingItem("coins_100", oldPrice = 100, price = 100, priceWithDouble = 200, sale = 0, saleWithDouble = 100),
        BillingItem("coins_500", oldPrice = 500, price = 550, priceWithDouble = 1000, sale = 10, saleWithDouble = 100),
        BillingItem("coins_1000", oldPrice = 1000, price = 1150, priceWithDouble = 2000, sale = 15, saleWithDouble = 100),
        BillingItem("coins_5000", oldPrice = 5000, price = 6000, priceWithDouble = 10000, sale = 20, saleWithDouble = 100),
    )
}

data class BillingItem(
    val productId: String,
    val oldPrice: Int,
    private val price: Int,
    private val priceWithDouble: Int,
    private val sale: Int,
    private val saleWithDouble: Int,
) {
    fun actualPrice(isWithDouble: Boolean): Int = if (isWithDouble) priceWithDouble else price

    fun valueOfSale(isWithDouble: Boolean): Int = if (isWithDouble) saleWithDouble else sale
}

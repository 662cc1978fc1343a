package com.norvavex.bronline.game.ui.donate

import ru.rustore.sdk.pay.model.Product

/**
 * A RuStore product with the model the donate shop shows for it.
 */
data class RustoreProductDetailsItem(
    val product: Product,
    val uiModel: DonateDepositCoinsItemModel,
)

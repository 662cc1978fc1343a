package com.norvavex.bronline.game.core.utils.payment.rustore.model

/**
 * A paid RuStore purchase waiting to be handed to the backend, with who bought it.
 */
data class RustoreBillingPurchaseRequest(
    val nickname: String,
    val accountId: Int,
    val productIdFromRustore: String,
    val serverId: Int,
    val summa: Int,
    val invoiceId: String,
    val appmetricaDeviceId: String?,
    val firebaseAppInstanceId: String,
    val ttclid: String,
    val clientId: Int,
    val adjustAdid: String?,
    val purchaseId: String,
)

// Stand-in for the model classes of RuStore's pay SDK that the app reads.
package ru.rustore.sdk.pay.model

data class ProductId(val value: String)
data class PurchaseId(val value: String)
data class InvoiceId(val value: String)
data class OrderId(val value: String)
data class Quantity(val value: Int)
data class Title(val value: String)
data class AmountLabel(val value: String)
data class Description(val value: String)

enum class PreferredPurchaseType { ONE_STEP, TWO_STEP }
enum class PurchaseType { ONE_STEP, TWO_STEP }
/**
 * Only three states exist here, while the real SDK reports more, such as invoice creation and
 * refunds.
 */
enum class ProductPurchaseStatus { PAID, CONFIRMED, CANCELLED }
enum class SdkTheme { LIGHT, DARK }

data class UserAuthorizationStatus(val authorized: Boolean)

/**
 * Holds only these fields, while the real Product also carries its price, currency and image.
 */
data class Product(
    val productId: ProductId,
    val title: Title,
    val amountLabel: AmountLabel,
    val description: Description?,
)

data class ProductPurchaseParams(
    val productId: ProductId,
    val quantity: Quantity,
    val orderId: OrderId,
)

data class ProductPurchaseResult(
    val orderId: OrderId,
    val purchaseId: PurchaseId,
    val productId: ProductId,
    val invoiceId: InvoiceId,
)

sealed interface Purchase {
    val purchaseId: PurchaseId
}

data class ProductPurchase(
    override val purchaseId: PurchaseId,
    val productId: ProductId,
    val invoiceId: InvoiceId,
    val purchaseType: PurchaseType,
    val status: ProductPurchaseStatus,
) : Purchase

sealed class RuStorePaymentException(message: String?) : RuntimeException(message) {

    class ProductPurchaseCancelled(val purchaseId: PurchaseId?) :
        RuStorePaymentException("Purchase cancelled")

    class ProductPurchaseException(
        val orderId: OrderId?,
        val purchaseId: PurchaseId?,
        val productId: ProductId?,
        val invoiceId: InvoiceId?,
        message: String?,
    ) : RuStorePaymentException(message)
}

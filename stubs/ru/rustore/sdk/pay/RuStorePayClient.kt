// Stand-in for RuStore's pay SDK, which isn't served. It keeps the store's products and this user's purchases
// in memory. The user is not authorized, there are no products and nobody pays until a test's own call says so.
package ru.rustore.sdk.pay

import android.content.Intent
import android.util.Log
import java.util.UUID
import ru.rustore.sdk.core.tasks.Task
import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.PreferredPurchaseType
import ru.rustore.sdk.pay.model.Product
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.ProductPurchase
import ru.rustore.sdk.pay.model.ProductPurchaseParams
import ru.rustore.sdk.pay.model.ProductPurchaseResult
import ru.rustore.sdk.pay.model.ProductPurchaseStatus
import ru.rustore.sdk.pay.model.Purchase
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.PurchaseType
import ru.rustore.sdk.pay.model.RuStorePaymentException
import ru.rustore.sdk.pay.model.SdkTheme
import ru.rustore.sdk.pay.model.UserAuthorizationStatus

class RuStorePayClient private constructor() {

    val userInteractor = UserInteractor()
    val productInteractor = ProductInteractor()
    val purchaseInteractor = PurchaseInteractor(productInteractor)
    val intentInteractor = IntentInteractor()

    companion object {
        private var instance: RuStorePayClient? = null

        @Synchronized
        fun getInstance(): RuStorePayClient = instance ?: RuStorePayClient().also { instance = it }

        /** Forgets the store's state, as a fresh install of the SDK. */
        @Synchronized
        fun reset() {
            // Clients already fetched keep their old products and purchases; only later
            // getInstance calls get a fresh store.
            instance = null
        }
    }
}

class UserInteractor internal constructor() {

    var isAuthorized = false

    /**
     * Answered from the flag alone, while the real SDK asks the RuStore app whether its user is
     * signed in.
     */
    fun getUserAuthorizationStatus(): Task<UserAuthorizationStatus> = Task.of { UserAuthorizationStatus(isAuthorized) }
}

class ProductInteractor internal constructor() {

    private val products = mutableListOf<Product>()

    fun addProduct(product: Product) {
        products += product
    }

    internal fun find(productId: ProductId): Product? = products.find { it.productId == productId }

    /** Only the known ones of the asked products. */
    fun getProducts(productsId: List<ProductId>): Task<List<Product>> = Task.of { productsId.mapNotNull(::find) }
}

class PurchaseInteractor internal constructor(private val products: ProductInteractor) {

    private val purchases = LinkedHashMap<PurchaseId, ProductPurchase>()

    /** Whether the user pays in the purchase sheet; otherwise the sheet is closed unpaid. */
    var userPays = false

    fun getPurchases(): Task<List<Purchase>> = Task.of { purchases.values.toList() }

    fun getPurchase(purchaseId: PurchaseId): Task<Purchase> = Task.of { find(purchaseId) }

    /** A paid two-step purchase waits for confirmation; a one-step one is confirmed at once. */
    fun purchase(
        productPurchaseParams: ProductPurchaseParams,
        preferredPurchaseType: PreferredPurchaseType,
        theme: SdkTheme
    ): Task<ProductPurchaseResult> = Task.of {
        val params = productPurchaseParams
        val purchaseId = PurchaseId(UUID.randomUUID().toString())
        val invoiceId = InvoiceId(UUID.randomUUID().toString())
        if (products.find(params.productId) == null) {
            throw RuStorePaymentException.ProductPurchaseException(
                orderId = params.orderId, purchaseId = purchaseId, productId = params.productId,
                invoiceId = invoiceId, message = "Unknown product ${params.productId.value}"
            )
        }
        // This stands for the user closing the sheet, which in the real SDK also fails the task
        // with ProductPurchaseCancelled.
        if (!userPays) throw RuStorePaymentException.ProductPurchaseCancelled(purchaseId)
        val twoStep = preferredPurchaseType == PreferredPurchaseType.TWO_STEP
        // The quantity and theme are ignored here, while the real SDK charges for the quantity and
        // draws its sheet in the theme.
        purchases[purchaseId] = ProductPurchase(
            purchaseId = purchaseId,
            productId = params.productId,
            invoiceId = invoiceId,
            purchaseType = if (twoStep) PurchaseType.TWO_STEP else PurchaseType.ONE_STEP,
            status = if (twoStep) ProductPurchaseStatus.PAID else ProductPurchaseStatus.CONFIRMED
        )
        ProductPurchaseResult(params.orderId, purchaseId, params.productId, invoiceId)
    }

    fun confirmTwoStepPurchase(purchaseId: PurchaseId): Task<Unit> =
        Task.of { settle(purchaseId, ProductPurchaseStatus.CONFIRMED) }

    fun cancelTwoStepPurchase(purchaseId: PurchaseId): Task<Unit> =
        Task.of { settle(purchaseId, ProductPurchaseStatus.CANCELLED) }

    private fun find(purchaseId: PurchaseId): ProductPurchase =
        purchases[purchaseId] ?: throw NoSuchElementException("No purchase ${purchaseId.value}")

    /** Only a paid two-step purchase can be confirmed or cancelled. */
    private fun settle(purchaseId: PurchaseId, status: ProductPurchaseStatus) {
        val purchase = find(purchaseId)
        check(purchase.purchaseType == PurchaseType.TWO_STEP && purchase.status == ProductPurchaseStatus.PAID) {
            "Purchase ${purchaseId.value} is ${purchase.status}"
        }
        purchases[purchaseId] = purchase.copy(status = status)
    }
}

class IntentInteractor internal constructor() {

    /** The pay sheet's deeplink back into the app; logged here, as no sheet is open. */
    fun proceedIntent(intent: Intent?, sdkTheme: SdkTheme) {
        Log.i("RuStorePay", "proceedIntent ${intent?.data} theme=$sdkTheme")
    }
}

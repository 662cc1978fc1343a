/*
 * Wraps the RuStore pay SDK for the game's coin shop. It checks that the user is signed in, starts
 * two-step purchases and keeps a StateFlow queue of purchase requests that are ready for the
 * backend. Each request carries the player's ids and analytics device ids. The queue is replaced
 * when pending purchases are reloaded, extended when a new purchase succeeds, and trimmed through
 * deleteRequestAfterSuccessOrError. Separate calls confirm or cancel two-step purchases,
 * re-reading the SDK status first in the IfNeeded variants. fetchProducts joins the configured
 * BillingInfo catalogue with SDK product data to build the shop's UI list.
 */
package com.norvavex.bronline.game.core.utils.payment.rustore

import android.content.Context
import android.content.Intent

import androidx.fragment.app.FragmentActivity

import com.norvavex.bronline.analytics.AnalyticEngineAdjust
import com.norvavex.bronline.analytics.AnalyticEngineComposite
import com.norvavex.bronline.analytics.AnalyticEngineYandexAppMetrica
import com.norvavex.bronline.analytics.AnalyticsFirebaseIdsProvider
import com.norvavex.bronline.analytics.AnalyticsTtclidStorageProvider
import com.norvavex.bronline.game.core.extension.getOrZero
import com.norvavex.bronline.game.core.preferences.Preferences
import com.norvavex.bronline.game.core.utils.crashlyticsLog
import com.norvavex.bronline.game.core.utils.crashlyticsRecordNewException
import com.norvavex.bronline.game.core.utils.getAccountId
import com.norvavex.bronline.game.core.utils.getClientId
import com.norvavex.bronline.game.core.utils.getServerId
import com.norvavex.bronline.game.core.utils.isRustoreBuildVariant
import com.norvavex.bronline.game.core.utils.payment.BillingInfo
import com.norvavex.bronline.game.core.utils.payment.rustore.model.RustoreBillingPurchaseRequest
import com.norvavex.bronline.game.core.utils.recordInFirestore
import com.norvavex.bronline.game.ui.donate.DonateDepositCoinsItemModel
import com.norvavex.bronline.game.ui.donate.RustoreProductDetailsItem
import com.norvavex.bronline.launcher.Settings
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.util.UUID

import javax.inject.Inject

import kotlin.coroutines.resume

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine

import ru.rustore.sdk.core.util.RuStoreUtils
import ru.rustore.sdk.pay.IntentInteractor
import ru.rustore.sdk.pay.RuStorePayClient
import ru.rustore.sdk.pay.model.OrderId
import ru.rustore.sdk.pay.model.PreferredPurchaseType
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.ProductPurchase
import ru.rustore.sdk.pay.model.ProductPurchaseParams
import ru.rustore.sdk.pay.model.ProductPurchaseStatus
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.PurchaseType
import ru.rustore.sdk.pay.model.Quantity
import ru.rustore.sdk.pay.model.RuStorePaymentException
import ru.rustore.sdk.pay.model.SdkTheme

/**
 * The injected analytics engines and id providers are read only when a queue entry is built,
 * except analyticEngineComposite, which the init block writes to.
 */
class RustoreBillingClientWrapper @Inject constructor(
    private val appMetricaEngine: AnalyticEngineYandexAppMetrica,
    private val ttclidStorage: AnalyticsTtclidStorageProvider,
    private val analyticsFirebaseIdsProvider: AnalyticsFirebaseIdsProvider,
    private val adjustEngine: AnalyticEngineAdjust,
    private val analyticEngineComposite: AnalyticEngineComposite
) {
    /**
     * The backing queue is only ever assigned a new list and never changed in place. Every path
     * that changes it copies the current value first, edits the copy, then assigns it.
     */
    private val _unconfirmedPayment =
        MutableStateFlow<List<RustoreBillingPurchaseRequest>>(emptyList())
    val unconfirmedPayment: StateFlow<List<RustoreBillingPurchaseRequest>> =
        _unconfirmedPayment.asStateFlow()

    /**
     * This holds the product rows built by fetchProducts, sorted by ascending oldPrice. It stays
     * empty until the first successful product fetch, and a failed fetch leaves the previous list
     * in place.
     */
    private val _productDetailsState =
        MutableStateFlow<List<RustoreProductDetailsItem>>(emptyList())
    val productDetailsState: StateFlow<List<RustoreProductDetailsItem>> =
        _productDetailsState.asStateFlow()

    /**
     * The lazy delegate means the SDK client is first touched here only when onNewIntent is
     * called.
     */
    private val intentInteractor: IntentInteractor by lazy {
        RuStorePayClient.getInstance().intentInteractor
    }

    // Хардкодим тему приходящую в SDK
    private val _theme: SdkTheme = SdkTheme.DARK

    /**
     * Флаг для определения custom-key в crashlytics "gp_currency"
     * */
    init {
        // In the RuStore build variant, RUB is set as the currency in the global Settings, the
        // Crashlytics custom key and the composite analytics engine. This runs each time an
        // instance is constructed.
        if (isRustoreBuildVariant()) {
            Settings.GP_CURRENCY = "RUB"
            FirebaseCrashlytics.getInstance().setCustomKey("gp_currency", "RUB")
            analyticEngineComposite.gpCurrency = "RUB"
        }
    }

    // Решает отправлять ли покупку в бекенд.
    private fun shouldSendPurchaseToBackend(
        context: Context,
        purchase: ProductPurchase
    ): Boolean = when (purchase.status) {
        // A PAID purchase is always queued, whatever its purchase type.
        ProductPurchaseStatus.PAID -> true

        // A CONFIRMED purchase is queued only if it is not TWO_STEP and Preferences has no sent
        // flag for its purchaseId. For example, a CONFIRMED one-step purchase that is already
        // flagged gives false. Any other status gives false.
        ProductPurchaseStatus.CONFIRMED -> {
            purchase.purchaseType != PurchaseType.TWO_STEP &&
                !Preferences.isRustorePurchaseSent(
                    context = context,
                    purchaseId = purchase.purchaseId.value
                )
        }

        else -> false
    }

    /**
     * The SDK's callback-based task is bridged into a suspend call. A failure to read the status
     * resumes with false, so an SDK error is treated the same as a signed-out user.
     */
    suspend fun isAuthorized(): Boolean = suspendCancellableCoroutine { cancellableCoroutine ->
        RuStorePayClient.getInstance().userInteractor.getUserAuthorizationStatus()
            .addOnSuccessListener { userAuthorizationStatus ->
                crashlyticsLog("isAuthorized(): status=$userAuthorizationStatus", "RUSTORE_BILLING")
                cancellableCoroutine.resume(userAuthorizationStatus.authorized)
            }
            .addOnFailureListener { _ ->
                cancellableCoroutine.resume(false)
            }
    }

    suspend fun startPurchaseFlow(activity: FragmentActivity, productId: String, price: Int?) {
        // A user who is not authorized is sent either to RuStore sign-in or to the install
        // instructions, depending on whether RuStore is installed. No purchase is started in that
        // case, and the caller gets no signal about it.
        if (!isAuthorized()) { // неавторизованным пользователям opens rustore app or instruction
            if (RuStoreUtils.isRuStoreInstalled(activity)) {
                crashlyticsLog("User is NOT authorized", "RUSTORE_BILLING")
                RuStoreUtils.openRuStoreAuthorization(activity)
            } else {
                crashlyticsLog("RuStore is NOT installed", "RUSTORE_BILLING")
                RuStoreUtils.openRuStoreDownloadInstruction(activity)
            }
        } else {
            // The refresh of pending purchases is started but not awaited, so it runs at the same
            // time as the purchase below. Its list replacement and the purchase's append can land
            // in either order.
            getUnconfirmedPurchases(activity) // проверяем какие покупки не подверждены
            purchaseProduct(productId, activity, price)
        }
    }

    /**
     * Получение списка неподтверждённых покупок
     */
    fun getUnconfirmedPurchases(context: Context) {
        // On success, the whole queue is rebuilt from the SDK's purchase list. Non-product
        // purchases and those that shouldSendPurchaseToBackend rejects are dropped. Any entry
        // added earlier by purchaseProduct that does not pass again is lost. On failure, the queue
        // is left unchanged.
        RuStorePayClient.getInstance().purchaseInteractor.getPurchases()
            .addOnSuccessListener { purchaseList ->
                _unconfirmedPayment.value = purchaseList.mapNotNull { purchase ->
                    if (purchase !is ProductPurchase) return@mapNotNull null
                    // покупки, которые не нужно отправлять в бекенд, пропускаем
                    if (!shouldSendPurchaseToBackend(
                            context = context,
                            purchase = purchase
                        )
                    ) return@mapNotNull null

                    // The price comes from the catalogue entry's oldPrice, not from what was
                    // charged. A product missing from BillingInfo.billingObj gets 0 via getOrZero.
                    // distinctBy then keeps the first entry for each purchaseId.
                    mapProductToPurchaseRequest(
                        context,
                        purchase.productId.value,
                        BillingInfo.billingObj.find { it.productId == purchase.productId.value }?.oldPrice.getOrZero(),
                        purchase.invoiceId.value,
                        purchase.purchaseId.value
                    )
                }.distinctBy { it.purchaseId }

                // This reads the size back from the flow, so it logs the length after
                // deduplication.
                crashlyticsLog("Успешно получили список платежей. Размер: ${_unconfirmedPayment.value.size}", "RUSTORE_BILLING")
            }
            .addOnFailureListener { ex ->
                crashlyticsRecordNewException("getPurchases(): err=${ex.message}", "RUSTORE_BILLING")
            }
    }

    /**
     * Обработка покупки товаров
     */
    fun purchaseProduct(productId: String, activity: FragmentActivity, price: Int?) {
        val rustoreProductId = ProductId(productId)
        // A fresh random orderId is created on every call, so two taps on the same product become
        // two separate orders, each with quantity 1.
        val orderId = OrderId(UUID.randomUUID().toString())
        val params = ProductPurchaseParams(
            productId = rustoreProductId,
            quantity = Quantity(1),
            orderId = orderId,
        )

        val client = RuStorePayClient.getInstance().purchaseInteractor
        // TWO_STEP is only a preference passed to the SDK. The later status and type checks in
        // shouldSendPurchaseToBackend handle purchases that end up confirmed in a single step.
        client.purchase(
            productPurchaseParams = params,
            preferredPurchaseType = PreferredPurchaseType.TWO_STEP,
            theme = _theme
        )
            .addOnSuccessListener { result ->
                crashlyticsLog("purchase(): Success, result=$result", "RUSTORE_BILLING")
                // The success result is used only for its ids. The purchase is fetched again to
                // learn its status and type before deciding whether to queue it. A failure of this
                // second call has no listener, so it goes unlogged.
                client.getPurchase(result.purchaseId)
                    .addOnSuccessListener { purchase ->
                        crashlyticsLog(
                            "getPurchase(): Success, result=$result, purchase=$purchase",
                            "RUSTORE_BILLING"
                        )
                        // Only ProductPurchase has the status and type fields that the queue rules
                        // need, so any other purchase kind is logged and ignored.
                        if (purchase !is ProductPurchase) {
                            crashlyticsLog(
                                "getPurchase(): unexpected purchase type. purchaseId=${result.purchaseId}",
                                "RUSTORE_BILLING"
                            )
                            return@addOnSuccessListener
                        }
                        // The same rule as getUnconfirmedPurchases is applied, so a purchase is
                        // only queued when the reload path would also queue it.
                        if (!shouldSendPurchaseToBackend(
                                context = activity,
                                purchase = purchase
                            )
                        ) {
                            crashlyticsLog(
                                "getPurchase(): Skip adding purchase to queue. status=${purchase.status}, purchaseId=${result.purchaseId}",
                                "RUSTORE_BILLING"
                            )
                            return@addOnSuccessListener
                        }

                        // The copy starts from whatever the queue holds right now, including
                        // entries from a reload that may still be in flight.
                        val tempList = ArrayList<RustoreBillingPurchaseRequest>()
                        tempList.addAll(_unconfirmedPayment.value)
                        // A null price means no request can be built. The purchase is then only
                        // reported to Firestore and Crashlytics, and the unchanged copy is still
                        // assigned back.
                        if (price != null) {
                            val purchaseRequest = mapProductToPurchaseRequest(
                                context = activity,
                                productId = productId,
                                price = price,
                                invoiceId = result.invoiceId.value,
                                purchaseId = result.purchaseId.value
                            )
                            // The entry is appended only if the queue has no entry with the same
                            // purchaseId. For example, if the reload already queued purchase X,
                            // then X is not added a second time.
                            if (tempList.none { it.purchaseId == purchaseRequest.purchaseId }) {
                                tempList.add(purchaseRequest)
                            }
                        } else {
                            // This Firestore record takes the ids from the re-fetched purchase
                            // object, whereas the Crashlytics message below uses the ids from the
                            // purchase result.
                            activity.recordInFirestore(
                                location = "rustor purchase success BUT price == null",
                                map = mutableMapOf(
                                    "invoiceId" to purchase.invoiceId,
                                    "transactionID" to purchase.purchaseId,
                                    "price" to null,
                                    "productId" to productId
                                )
                            )
                            crashlyticsRecordNewException("getPurchase(): price=null, invoiceId=${result.invoiceId} purchaseId=${result.purchaseId}", "RUSTORE_BILLING")
                        }
                        crashlyticsLog("getPurchase(): Success, list=$tempList", "RUSTORE_BILLING")
                        // Assigning the copied list publishes the updated queue to collectors of
                        // unconfirmedPayment.
                        _unconfirmedPayment.value = tempList
                    }
            }
            .addOnFailureListener { error ->
                when (error) {
                    is RuStorePaymentException.ProductPurchaseCancelled -> {
                        // A purchase cancelled by the user is only logged, not recorded as an
                        // exception or sent to Firestore.
                        crashlyticsLog(
                            "purchase(): Cancelled, purchaseId=${error.purchaseId}",
                            "RUSTORE_BILLING"
                        )
                    }

                    is RuStorePaymentException.ProductPurchaseException -> {
                        // SDK purchase errors carry their own order, invoice, purchase and product
                        // ids. All of them are saved together with the price the caller passed in.
                        crashlyticsRecordNewException(
                            "purchase(): err=${error.message} orderId=${error.orderId}",
                            "RUSTORE_BILLING"
                        )
                        activity.recordInFirestore(
                            location = "rustor purchase generic error",
                            map = mutableMapOf(
                                "invoiceId" to error.invoiceId,
                                "transactionID" to error.purchaseId,
                                "price" to price,
                                "productId" to error.productId,
                                "exception" to error.message
                            )
                        )
                    }

                    else -> {
                        // For any other failure, only the requested productId and the message are
                        // available to record.
                        crashlyticsRecordNewException(
                            "purchase(): err=${error.message}",
                            "RUSTORE_BILLING"
                        )
                        activity.recordInFirestore(
                            location = "rustor purchase unknown error",
                            map = mutableMapOf(
                                "productId" to productId,
                                "exception" to error.message
                            )
                        )
                    }
                }
            }
    }

    /**
     * Удаляем запрос из внутренной очереди после успшной/неудачной обработки его другими обработчиками
     */
    fun deleteRequestAfterSuccessOrError(purchaseId: String) {
        // All entries with the given purchaseId are removed. An id that is not in the queue leaves
        // the contents unchanged, though a new list is still assigned.
        val tempList = ArrayList(_unconfirmedPayment.value)
        tempList.removeAll { it.purchaseId == purchaseId }
        _unconfirmedPayment.value = tempList
    }

    /**
     * Подтверждение покупок
     */
    fun confirmPurchase(context: Context, paymentRequest: RustoreBillingPurchaseRequest) {
        // The purchase is confirmed without checking its current status first.
        // confirmTwoStepPurchaseIfNeeded is the variant that checks for PAID. The queue is not
        // changed here in either outcome.
        RuStorePayClient.getInstance().purchaseInteractor
            .confirmTwoStepPurchase(
                purchaseId = PurchaseId(paymentRequest.purchaseId)
            )
            .addOnSuccessListener {
                crashlyticsLog("confirmTwoStepPurchase(): Success, purchaseId=${paymentRequest.purchaseId}", "RUSTORE_BILLING")
            }
            .addOnFailureListener { throwable ->
                crashlyticsRecordNewException("confirmTwoStepPurchase(): err=${throwable.message}", "RUSTORE_BILLING")
                // On failure, the whole request is saved to Firestore so the payment can be traced
                // by player, server and device.
                context.recordInFirestore(
                    location = "rustor confirmation error",
                    map = mutableMapOf(
                        "invoiceId" to paymentRequest.invoiceId,
                        "transactionID" to paymentRequest.purchaseId,
                        "nick" to paymentRequest.nickname,
                        "serverID" to paymentRequest.serverId,
                        "price" to paymentRequest.summa,
                        "playerID" to paymentRequest.accountId,
                        "productId" to paymentRequest.productIdFromRustore,
                        "appmetricaDeviceId" to paymentRequest.appmetricaDeviceId,
                        "exception" to throwable.message
                    )
                )
            }
    }


    /**
     * Подтверждение двухэтапной покупки только если она действительно в статусе PAID,
     * иначе только пишем в лог
     */
    fun confirmTwoStepPurchaseIfNeeded(context: Context, paymentRequest: RustoreBillingPurchaseRequest) {
        // The purchase status is read fresh from the SDK. Confirmation goes ahead only for a PAID
        // ProductPurchase. For example, a purchase that is already CONFIRMED is just logged and
        // skipped.
        RuStorePayClient.getInstance().purchaseInteractor
            .getPurchase(PurchaseId(paymentRequest.purchaseId))
            .addOnSuccessListener { purchase ->
                if (purchase !is ProductPurchase || purchase.status != ProductPurchaseStatus.PAID) {
                    crashlyticsLog("confirmTwoStepPurchaseIfNeeded(): skip, purchase=$purchase, purchaseId=${paymentRequest.purchaseId}", "RUSTORE_BILLING")
                    return@addOnSuccessListener
                }
                confirmPurchase(context, paymentRequest)
            }
            .addOnFailureListener { throwable ->
                crashlyticsRecordNewException("confirmTwoStepPurchaseIfNeeded(): getPurchase() err=${throwable.message}, purchaseId=${paymentRequest.purchaseId}", "RUSTORE_BILLING")
            }
    }

    /**
     * Удаление покупки
     */
    fun deletePurchase(purchaseId: String) {
        // The two-step purchase is cancelled directly, with no status check. The outcome is only
        // logged, and the queue is not touched.
        RuStorePayClient.getInstance().purchaseInteractor.cancelTwoStepPurchase(PurchaseId(purchaseId))
            .addOnSuccessListener {
                crashlyticsLog("cancelTwoStepPurchase(): Success, purchaseId=$purchaseId", "RUSTORE_BILLING")
            }
            .addOnFailureListener { throwable ->
                crashlyticsRecordNewException("cancelTwoStepPurchase(): err=${throwable.message}, purchaseId=$purchaseId", "RUSTORE_BILLING")
            }
    }

    /**
     * Отменяет двухэтапную покупку только если она действительно в статусе PAID.
     * Иначе только пишет в лог.
     */
    fun cancelTwoStepPurchaseIfNeeded(purchaseId: String) {
        // This mirrors confirmTwoStepPurchaseIfNeeded: cancellation goes ahead only for a PAID
        // ProductPurchase. Any other status, or a failure to read the purchase, is just logged.
        RuStorePayClient.getInstance()
            .purchaseInteractor
            .getPurchase(PurchaseId(purchaseId))
            .addOnSuccessListener { purchase ->
                if (purchase !is ProductPurchase || purchase.status != ProductPurchaseStatus.PAID) {
                    crashlyticsLog("cancelTwoStepPurchaseIfNeeded(): skip, purchase=$purchase, purchaseId=$purchaseId", "RUSTORE_BILLING")
                    return@addOnSuccessListener
                }
                deletePurchase(purchaseId)
            }
            .addOnFailureListener { throwable ->
                crashlyticsRecordNewException("cancelTwoStepPurchaseIfNeeded(): getPurchase() err=${throwable.message}, purchaseId=$purchaseId", "RUSTORE_BILLING")
            }
    }

    /**
     * The intent is passed to the SDK's intent interactor with the same fixed dark theme that is
     * used when purchases are launched.
     */
    fun onNewIntent(intent: Intent) = intentInteractor.proceedIntent(intent, _theme)

    /**
     * This builds a backend request from stored player data and cached analytics ids. A
     * players_nick preference must already be saved, because the !! throws when it is missing.
     * Since this runs inside SDK success callbacks, such a throw happens there. A missing Firebase
     * app instance id becomes an empty string.
     */
    private fun mapProductToPurchaseRequest(
        context: Context,
        productId: String,
        price: Int,
        invoiceId: String,
        purchaseId: String
    ) = RustoreBillingPurchaseRequest(
        nickname = Preferences.getString(context, "players_nick")!!,
        accountId = getAccountId(context),
        productIdFromRustore = productId,
        serverId = getServerId(context),
        summa = price,
        invoiceId = invoiceId,
        appmetricaDeviceId = appMetricaEngine.cachedDeviceId(),
        firebaseAppInstanceId = analyticsFirebaseIdsProvider.getAppInstanceId().orEmpty(),
        ttclid = ttclidStorage.get(),
        clientId = getClientId(),
        adjustAdid = adjustEngine.cachedAdid(),
        purchaseId = purchaseId
    )

    /**
     * Every catalogue product id is requested in a single SDK call. The returned products are
     * indexed by their id string, so each catalogue entry can be matched in a single lookup.
     */
    fun fetchProducts(isWithDouble: Boolean) {
        val productList = BillingInfo.billingObj.map{ ProductId(it.productId) }
        RuStorePayClient.getInstance()
            .productInteractor.getProducts(productList)
            .addOnSuccessListener { products ->
                val productsMap = products.associateBy { it.productId.value }

                // Catalogue entries that the SDK did not return are dropped. Text comes from the
                // SDK, while prices come from the catalogue. isWithDouble is passed on to
                // actualPrice and valueOfSale unchanged.
                val modelList = BillingInfo.billingObj.mapNotNull { item ->
                    productsMap[item.productId]?.let {
                        val priceActual = item.actualPrice(isWithDouble)
                        val priceSalePercent = item.valueOfSale(isWithDouble)
                        // The flag is true when the actual price differs from the old price. For
                        // example, oldPrice 100 with actual price 100 gives false, while oldPrice
                        // 100 with actual price 150 gives true.
                        val isPriceChangeable = item.oldPrice != priceActual

                        val uiModel = DonateDepositCoinsItemModel(
                            title = it.title.value,
                            amountLabel = it.amountLabel.value,
                            description = it.description?.value.orEmpty(),
                            oldPrice = item.oldPrice,
                            priceActual = priceActual,
                            isPriceChangeable = isPriceChangeable,
                            priceSalePercent = priceSalePercent
                        )
                        RustoreProductDetailsItem(product = it, uiModel = uiModel)
                    }
                }.sortedBy { it.uiModel.oldPrice }

                // The product list is replaced with the rows sorted by oldPrice in ascending
                // order. The result can be empty if none of the catalogue ids were returned.
                _productDetailsState.value = modelList
            }
            .addOnFailureListener { e ->
                crashlyticsRecordNewException("getProducts(): err=${e.message}", "RUSTORE_BILLING")
            }
    }
}

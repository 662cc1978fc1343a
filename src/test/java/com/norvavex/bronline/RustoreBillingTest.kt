/*
 * Exercises RustoreBillingClientWrapper against the RuStorePayClient instance. Before each test,
 * freshStore resets that instance, adds two products and stores the player nick, account and
 * server. The tests follow the purchase path: an unauthorized user is sent to RuStore, a paid
 * purchase becomes one request in unconfirmedPayment, and unconfirmed purchases are reloaded,
 * confirmed, cancelled or dropped by their status. They also cover product UI models, Firestore
 * error reports in the RustoreBilling collection, intent forwarding, and the wrapper sharing the
 * app's analytics objects. Store results are read through success listeners that the tests expect
 * to fire before the call returns.
 */
package com.norvavex.bronline

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import com.norvavex.bronline.game.core.JNIActivity
import com.norvavex.bronline.game.core.preferences.Preferences
import com.norvavex.bronline.game.core.utils.payment.rustore.RustoreBillingClientWrapper
import com.google.firebase.Firebase
import com.google.firebase.firestore.firestore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.rustore.sdk.pay.RuStorePayClient
import ru.rustore.sdk.pay.model.AmountLabel
import ru.rustore.sdk.pay.model.OrderId
import ru.rustore.sdk.pay.model.PreferredPurchaseType
import ru.rustore.sdk.pay.model.Product
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.ProductPurchase
import ru.rustore.sdk.pay.model.ProductPurchaseParams
import ru.rustore.sdk.pay.model.ProductPurchaseStatus
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.Quantity
import ru.rustore.sdk.pay.model.SdkTheme
import ru.rustore.sdk.pay.model.Title

@RunWith(RobolectricTestRunner::class)
class RustoreBillingTest {

    /**
     * These are getters, so every access reads getInstance again and sees the instance created
     * after reset().
     */
    private val store get() = RuStorePayClient.getInstance()
    private val wrapper get() = app.rustoreBillingClientWrapper
    private val billingReports get() = Firebase.firestore.collection("RustoreBilling").documents

    @Before
    fun freshStore() {
        RuStorePayClient.reset()
        for (id in listOf("coins_100", "coins_1000")) {
            store.productInteractor.addProduct(Product(ProductId(id), Title("Coins $id"), AmountLabel(id), null))
        }
        Preferences.putString(app, "players_nick", "Ivan_Petrov")
        Preferences.putInteger(app, "USER_ACCOUNT_ID", 7)
        Preferences.putInteger(app, "USER_SERVER_ID", 3)
    }

    /** A purchase made in the store directly, as an earlier session of the game left it. */
    private fun storePurchase(type: PreferredPurchaseType): String {
        store.purchaseInteractor.userPays = true
        var id = ""
        // With userPays set, the purchase succeeds and its listener records the new purchase id.
        // If the listener did not fire before the return, the initial value would come back.
        store.purchaseInteractor.purchase(ProductPurchaseParams(ProductId("coins_100"), Quantity(1), OrderId("o")), type, SdkTheme.DARK)
            .addOnSuccessListener { id = it.purchaseId.value }
        return id
    }

    private fun status(purchaseId: String): ProductPurchaseStatus {
        var status: ProductPurchaseStatus? = null
        store.purchaseInteractor.getPurchase(PurchaseId(purchaseId)).addOnSuccessListener { status = (it as ProductPurchase).status }
        // The !! fails the test when the lookup's listener has not run by the time the call
        // returns.
        return status!!
    }

    @Test
    fun unauthorizedUserIsSentToRuStore() = runBlocking {
        val activity = startGame()
        // An unauthorized user only gets an ACTION_VIEW intent while RuStore is not installed.
        assertFalse(wrapper.isAuthorized())
        wrapper.startPurchaseFlow(activity, "coins_100", 100)
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)

        // Once a RuStore package with a launcher activity is installed, the intent targets that
        // component directly. Neither attempt queues a request.
        val rustore = ComponentName("ru.vk.store", "ru.vk.store.Main")
        shadowOf(app.packageManager).apply {
            installPackage(PackageInfo().apply { packageName = rustore.packageName })
            addActivityIfNotPresent(rustore)
            addIntentFilterForActivity(rustore, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        wrapper.startPurchaseFlow(activity, "coins_100", 100)
        assertEquals(rustore, shadowOf(activity).nextStartedActivity.component)
        assertEquals(emptyList<Any>(), wrapper.unconfirmedPayment.value)
    }

    @Test
    fun paidPurchaseQueuesOneRequest() = runBlocking {
        // The device id and ttclid are stored before the purchase, so the queued request picks
        // them up.
        Preferences.putString(app, "USER_APPMETRICA_DEVICE_ID", "hash-1")
        app.analyticsTtclidStorageProvider.save("tt-1")
        val activity = startGame()
        waitUntil { app.analyticsFirebaseIdsProvider.getAppInstanceId() != null }
        store.userInteractor.isAuthorized = true
        store.purchaseInteractor.userPays = true

        wrapper.startPurchaseFlow(activity, "coins_100", 100)

        val request = wrapper.unconfirmedPayment.value.single()
        // The request snapshots nick, account 7, server 3, sum 100, the product id, hash-1, tt-1,
        // client id 0 and no adjust id.
        assertEquals(listOf("Ivan_Petrov", 7, 3, 100, "coins_100", "hash-1", "tt-1", 0, null),
            with(request) { listOf(nickname, accountId, serverId, summa, productIdFromRustore, appmetricaDeviceId, ttclid, clientId, adjustAdid) })
        assertEquals(app.analyticsFirebaseIdsProvider.getAppInstanceId(), request.firebaseAppInstanceId)
        // The store purchase stays PAID, since the flow only queues the request and confirmation
        // is a separate step.
        assertEquals(ProductPurchaseStatus.PAID, status(request.purchaseId))
    }

    @Test
    fun unconfirmedPurchasesFollowTheStatusRules() {
        val paid = storePurchase(PreferredPurchaseType.TWO_STEP)
        val oneStep = storePurchase(PreferredPurchaseType.ONE_STEP)
        val oneStepSent = storePurchase(PreferredPurchaseType.ONE_STEP)
        // The settings key rustore_purchase_sent_ plus the purchase id marks a one-step purchase
        // as already sent, which excludes it from the reload.
        app.getSharedPreferences("settings", 0).edit().putBoolean("rustore_purchase_sent_$oneStepSent", true).apply()
        val confirmed = storePurchase(PreferredPurchaseType.TWO_STEP)
        store.purchaseInteractor.confirmTwoStepPurchase(PurchaseId(confirmed))

        wrapper.getUnconfirmedPurchases(app)
        val queue = wrapper.unconfirmedPayment.value
        // Of the four store purchases, only the PAID two-step and the unsent one-step are queued,
        // in that order, each with sum 100.
        assertEquals(listOf(paid, oneStep), queue.map { it.purchaseId })
        assertEquals(listOf(100, 100), queue.map { it.summa })

        // Only a PAID purchase is confirmed or cancelled.
        wrapper.confirmTwoStepPurchaseIfNeeded(app, queue[1])
        wrapper.cancelTwoStepPurchaseIfNeeded(oneStep)
        // The one-step purchase stays CONFIRMED after both calls, since neither touches it.
        assertEquals(ProductPurchaseStatus.CONFIRMED, status(oneStep))
        wrapper.confirmTwoStepPurchaseIfNeeded(app, queue[0])
        assertEquals(ProductPurchaseStatus.CONFIRMED, status(paid))
        val toCancel = storePurchase(PreferredPurchaseType.TWO_STEP)
        // A fresh PAID two-step purchase is the one that cancel moves to CANCELLED.
        wrapper.cancelTwoStepPurchaseIfNeeded(toCancel)
        assertEquals(ProductPurchaseStatus.CANCELLED, status(toCancel))

        // Deleting by purchase id removes only that request, leaving the one-step entry.
        wrapper.deleteRequestAfterSuccessOrError(paid)
        assertEquals(listOf(oneStep), wrapper.unconfirmedPayment.value.map { it.purchaseId })
    }

    @Test
    fun productsBecomeUiModelsSortedByOldPrice() {
        store.productInteractor.addProduct(Product(ProductId("coins_500"), Title("Coins"), AmountLabel("500"), null))
        wrapper.fetchProducts(isWithDouble = false)
        val models = wrapper.productDetailsState.value.map { it.uiModel }
        // The new 500 product lands between the others, because the models are ordered by
        // oldPrice.
        assertEquals(listOf(100, 500, 1000), models.map { it.oldPrice })
        // The actual price exceeds oldPrice by 50 for 500 and by 150 for 1000, while 100 is
        // unchanged and the only entry flagged as not changeable.
        assertEquals(listOf(100, 550, 1150), models.map { it.priceActual })
        assertEquals(listOf(false, true, true), models.map { it.isPriceChangeable })
        assertEquals("Coins coins_100", models[0].title)

        wrapper.fetchProducts(isWithDouble = true)
        // With isWithDouble, each actual price is twice oldPrice: 200, 1000 and 2000.
        assertEquals(listOf(200, 1000, 2000), wrapper.productDetailsState.value.map { it.uiModel.priceActual })
    }

    @Test
    fun purchaseErrorsAreRecordedInFirestore() = runBlocking {
        val activity = startGame()
        store.userInteractor.isAuthorized = true
        val before = billingReports.size

        wrapper.startPurchaseFlow(activity, "coins_100", 100)
        // Without payment the flow ends without any billing report.
        assertEquals(before, billingReports.size)

        store.purchaseInteractor.userPays = true
        // A paid purchase of an unknown product records a generic error carrying the price and
        // account id.
        wrapper.startPurchaseFlow(activity, "coins_missing", 100)
        assertEquals("rustor purchase generic error", billingReports.last()["location"])
        assertEquals(100, billingReports.last()["price"])
        assertEquals(7, billingReports.last()["accountId"])

        // A successful purchase with a null price writes its own report and queues nothing.
        wrapper.startPurchaseFlow(activity, "coins_1000", null)
        assertEquals("rustor purchase success BUT price == null", billingReports.last()["location"])
        assertEquals(emptyList<Any>(), wrapper.unconfirmedPayment.value)
    }

    @Test
    fun intentsReachTheSdk() {
        // A new intent on JNIActivity is passed to the pay SDK with the dark theme, as the single
        // RuStorePay log line shows.
        Robolectric.buildActivity(JNIActivity::class.java).setup().newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("app://pay")))
        assertEquals(listOf("proceedIntent app://pay theme=DARK"), logs("RuStorePay"))
    }

    @Test
    fun wrappersShareTheAppsAnalyticsEngines() {
        val engines = mapOf(
            "appMetricaEngine" to app.appMetricaEngine,
            "ttclidStorage" to app.analyticsTtclidStorageProvider,
            "analyticsFirebaseIdsProvider" to app.analyticsFirebaseIdsProvider,
            "adjustEngine" to app.adjustEngine,
            "analyticEngineComposite" to app.analyticEngineComposite,
        )
        for ((field, engine) in engines) {
            // Private fields are read by name through reflection, so renaming any listed field
            // breaks this check.
            assertSame(engine, RustoreBillingClientWrapper::class.java.getDeclaredField(field).apply { isAccessible = true }.get(wrapper))
        }
    }
}

/*
 * Wraps the AppMetrica SDK behind IAnalyticEngine. Construction activates the SDK with the
 * injected key and enables activity auto-tracking, and every other method relies on that
 * activation having run first. Profile setters send UserProfile attributes keyed by the constants
 * from the companion Kt file, while events go through a reporter fetched for the same key. The
 * deferred deeplink request stores the install source and ttclid, and the device ID fetch writes
 * under the preference key that cachedDeviceId reads, so later calls skip the SDK. The companion
 * holds the last constructed instance for static lookups.
 */
package com.norvavex.bronline.analytics

import android.app.Activity
import android.app.Application
import android.net.Uri

import com.norvavex.bronline.analytics.di.AppMetricaApiKey
import com.norvavex.bronline.game.core.preferences.PreferencesRepository
import com.norvavex.bronline.game.core.utils.crashlyticsLog
import com.norvavex.bronline.game.core.utils.crashlyticsRecordNewException

import io.appmetrica.analytics.AppMetrica
import io.appmetrica.analytics.AppMetricaConfig
import io.appmetrica.analytics.DeferredDeeplinkListener
import io.appmetrica.analytics.DeferredDeeplinkParametersListener
import io.appmetrica.analytics.StartupParamsCallback
import io.appmetrica.analytics.profile.Attribute
import io.appmetrica.analytics.profile.UserProfile

import javax.inject.Inject
import javax.inject.Singleton

import kotlin.coroutines.resume

import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Facade over the AppMetrica SDK that implements [IAnalyticEngine].
 */
@Singleton
class AnalyticEngineYandexAppMetrica @Inject constructor(
    private val app: Application,
    private val preferencesRepository: PreferencesRepository,
    @AppMetricaApiKey private val key: String,
    private val analyticsTtclidStorageProvider: AnalyticsTtclidStorageProvider,
) : IAnalyticEngine {

    /**
     * instance is assigned before the SDK is activated, so the companion lookup sees this object
     * from the start of construction.
     */
    init {
        // Static reference used by cachedDeviceIdStatic()
        instance = this

        // Activation must precede the AppMetrica calls made by the other methods. Auto-tracking is
        // registered on the Application, so activity sessions are tracked without per-activity
        // setup.
        val config = AppMetricaConfig.newConfigBuilder(key).build()
        AppMetrica.activate(app.applicationContext, config)
        AppMetrica.enableActivityAutoTracking(app)
    }

    companion object {
        @Volatile
        internal var instance: AnalyticEngineYandexAppMetrica? = null

        /**
         * Returns null in two cases: no engine has been constructed yet, or preferences hold no
         * stored device ID.
         */
        fun cachedDeviceIdStatic(): String? = instance?.cachedDeviceId()
    }

    /**
     * A reporter is fetched on every call for the injected key, and the json string is handed to
     * it as the event parameters.
     */
    override fun reportEvent(name: String, json: String) {
        AppMetrica.getReporter(app.applicationContext, key).reportEvent(name, json)
    }

    override fun pauseSession(activity: Activity) {
        AppMetrica.pauseSession(activity)
    }

    override fun resumeSession(activity: Activity) {
        AppMetrica.resumeSession(activity)
    }

    /**
     * The same value is sent both as the standard name attribute and as a custom string, so it
     * appears under both in the profile.
     */
    override fun setNickServer(nickServer: String) {
        AppMetrica.reportUserProfile(
            UserProfile.newBuilder()
                .apply(Attribute.name().withValue(nickServer))
                .apply(Attribute.customString(NICK_SERVER_CUSTOM_KEY).withValue(nickServer))
                .build()
        )
    }

    override fun setDeviceLanguageAndGeo(language: String, geo: String) {
        AppMetrica.reportUserProfile(
            UserProfile.newBuilder()
                .apply(Attribute.customString(LANGUAGE_CUSTOM_KEY).withValue(language))
                .apply(Attribute.customString(GEO_CUSTOM_KEY).withValue(geo))
                .build()
        )
    }

    override fun setGpCurrency(currency: String) {
        AppMetrica.reportUserProfile(
            UserProfile.newBuilder()
                .apply(Attribute.customString(GP_CUSTOM_KEY).withValue(currency))
                .build()
        )
    }

    override fun setUserId(id: String) {
        AppMetrica.setUserProfileID(id)
    }

    override fun reportAppOpen(activity: Activity, url: Uri?) {
        AppMetrica.reportAppOpen(activity)
    }

    /**
     * Requests the deferred deeplink and its parameters; stores the install source
     * and the ttclid and reports them to the user profile.
     */
    override fun requestDeferredDeeplinkParameters() {
        // The catch covers exceptions thrown while the two listeners are being registered. A
        // callback that is invoked later runs outside this try.
        try {
            AppMetrica.requestDeferredDeeplink(object : DeferredDeeplinkListener {
                override fun onDeeplinkLoaded(deeplink: String) {
                    crashlyticsLog("Deferred deeplink loaded: $deeplink")
                }

                override fun onError(error: DeferredDeeplinkListener.Error, referrer: String?) {
                    crashlyticsRecordNewException("Deferred deeplink error: ${error.description}, referrer=$referrer")
                }
            })
            AppMetrica.requestDeferredDeeplinkParameters(object :
                DeferredDeeplinkParametersListener {
                override fun onError(
                    error: DeferredDeeplinkParametersListener.Error,
                    referrer: String
                ) {
                    crashlyticsRecordNewException("Deferred deeplink parameters error: ${error.description}, referrer=$referrer")
                }

                override fun onParametersLoaded(parameters: Map<String, String>) {
                    crashlyticsLog("Deferred deeplink parameters loaded: $parameters")

                    // A missing source becomes "unknown", so install_source is always written and
                    // reported. For example, parameters {ttclid=abc} store "unknown".
                    val source = parameters["source"] ?: "unknown"
                    preferencesRepository.putString("install_source", source)
                    AppMetrica.reportUserProfile(
                        UserProfile.newBuilder()
                            .apply(Attribute.customString("install_source").withValue(source))
                            .build()
                    )

                    // ttclid is saved and reported only when it is present and non-empty.
                    // Otherwise this code leaves the storage provider untouched.
                    val ttclid = parameters["ttclid"]
                    if (!ttclid.isNullOrEmpty()) {
                        analyticsTtclidStorageProvider.save(ttclid)
                        AppMetrica.reportUserProfile(
                            UserProfile.newBuilder()
                                .apply(Attribute.customString("ttclid").withValue(ttclid))
                                .build()
                        )
                    }
                }
            })
        } catch (e: Exception) {
            crashlyticsRecordNewException("requestDeferredDeeplinkParameters exception: $e")
        }
    }

    /**
     * Получает и кеширует AppMetricaDeviceID с повторными попытками при NETWORK ошибке.
     */
    suspend fun fetchDeviceIdWithRetry(): String? {
        // A stored ID short-circuits the SDK request entirely. Only an empty or missing preference
        // value reaches the loop.
        cachedDeviceId()?.let { return it }

        while (true) {
            // The coroutine suspends until one of the two callbacks resumes it with a Success or
            // an Error.
            when (val resultAfterSdk = suspendCancellableCoroutine<AppMetricaIdResult> { continuation ->
                AppMetrica.requestStartupParams(
                    app,
                    object : StartupParamsCallback {
                        override fun onReceive(result: StartupParamsCallback.Result?) {
                            // A null result or a missing hash still counts as Success, carrying a
                            // null id.
                            continuation.resume(AppMetricaIdResult.Success(result?.deviceIdHash))
                        }

                        override fun onRequestError(
                            reason: StartupParamsCallback.Reason,
                            result: StartupParamsCallback.Result?
                        ) {
                            continuation.resume(AppMetricaIdResult.Error(reason, result))
                        }
                    },
                    listOf("appmetrica_device_id_hash"),
                )
            }) {
                is AppMetricaIdResult.Success -> {
                    val id = resultAfterSdk.id
                    // Only a non-empty ID is persisted. A null or empty id is returned without
                    // being stored, so the next call asks the SDK again.
                    if (!id.isNullOrEmpty()) {
                        preferencesRepository.putString("USER_APPMETRICA_DEVICE_ID", id)
                    }
                    return id
                }

                is AppMetricaIdResult.Error -> {
                    // NETWORK errors retry without limit, pausing 5 seconds each time. delay is
                    // cancellable, so cancelling the caller's coroutine ends the loop. Any other
                    // reason returns null immediately.
                    if (resultAfterSdk.reason == StartupParamsCallback.Reason.NETWORK) {
                        crashlyticsRecordNewException("Retrying AppMetricaDeviceID: reason=${resultAfterSdk.reason.value}")
                        delay(5_000L)
                    } else {
                        crashlyticsRecordNewException(
                            "AppMetricaDeviceID failed: " +
                                    "reason=${resultAfterSdk.reason.value}, " +
                                    "result=${resultAfterSdk.result?.parameters}"
                        )
                        return null
                    }
                }
            }
        }
    }

    /**
     * Reads the key that fetchDeviceIdWithRetry writes. An empty stored string maps to null, so
     * callers treat "never fetched" the same as "empty".
     */
    fun cachedDeviceId(): String? {
        val cached = preferencesRepository.getString("USER_APPMETRICA_DEVICE_ID")
        return cached.ifEmpty { null }
    }


    /**
     * Login and purchase reporting do nothing in this engine and return Unit.
     */
    override fun reportLogin(playerId: Int, serverId: Int, nick: String) = Unit

    override suspend fun reportPurchase(
        playerId: Int,
        serverId: Int,
        amount: String,
        currency: String,
        nick: String,
        productId: String,
        bc: Int
    ) = Unit
}

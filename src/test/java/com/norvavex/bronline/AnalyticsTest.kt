/*
 * Checks the AppMetrica analytics engine against a statically mocked AppMetrica SDK. The tests
 * cover activation and the forwarding of events, sessions, user id and app opens; the storage of
 * deferred deeplink parameters and the reporting of their errors; device id fetching with retries;
 * and the advertising id provider without Play services. Each SDK test runs inside withSdk, so
 * static AppMetrica calls are recorded only for that test. Results are read back through the app's
 * preferences, the ttclid storage provider and the log lines Robolectric captures, which logs()
 * returns.
 */
package com.norvavex.bronline

import android.net.Uri
import com.norvavex.bronline.analytics.AnalyticEngineYandexAppMetrica
import com.norvavex.bronline.game.core.preferences.Preferences
import com.norvavex.bronline.launcher.Settings
import io.appmetrica.analytics.AppMetrica
import io.appmetrica.analytics.DeferredDeeplinkListener
import io.appmetrica.analytics.DeferredDeeplinkParametersListener
import io.appmetrica.analytics.IReporter
import io.appmetrica.analytics.StartupParamsCallback
import io.appmetrica.analytics.StartupParamsItem
import io.appmetrica.analytics.StartupParamsItemStatus
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.anyList
import org.mockito.MockedStatic
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.never
import org.mockito.Mockito.times
import org.mockito.Mockito.verify
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {

    /**
     * mockStatic returns an AutoCloseable MockedStatic, and use closes it even when the block
     * throws, so the static stubbing and recorded calls never leak into the next test.
     */
    private fun withSdk(block: (MockedStatic<AppMetrica>) -> Unit) = mockStatic(AppMetrica::class.java).use(block)

    @Test
    fun engineActivatesAndReportsToAppMetrica() = withSdk { sdk ->
        val reporter = mock(IReporter::class.java)
        // The reporter is stubbed before the engine is built, so any reporter the engine asks for
        // is this mock and reportEvent can be verified on it below.
        sdk.`when`<IReporter> { AppMetrica.getReporter(any(), any()) }.thenReturn(reporter)
        val engine = AnalyticEngineYandexAppMetrica(app, app.preferencesRepository, Settings.APP_METRICA_API_KEY, app.analyticsTtclidStorageProvider)
        // Verified right after construction and before any engine call, so activating the SDK is
        // part of building the engine.
        sdk.verify { AppMetrica.activate(any(), any()) }
        val activity = startGame()

        engine.reportEvent("level_up", "{\"level\":2}")
        engine.pauseSession(activity)
        engine.resumeSession(activity)
        engine.setUserId("42")
        // The Uri overload of reportAppOpen is expected to reach the SDK as
        // reportAppOpen(activity).
        engine.reportAppOpen(activity, Uri.parse("app://open"))
        verify(reporter).reportEvent("level_up", "{\"level\":2}")
        sdk.verify { AppMetrica.pauseSession(activity) }
        sdk.verify { AppMetrica.resumeSession(activity) }
        sdk.verify { AppMetrica.setUserProfileID("42") }
        sdk.verify { AppMetrica.reportAppOpen(activity) }

        engine.setNickServer("Ivan_Petrov[3]")
        engine.setDeviceLanguageAndGeo("ru", "RU")
        app.analyticEngineComposite.gpCurrency = "RUB"
        // Exactly three profile reports over the whole test: one each from the nick and server,
        // from language and geo, and from the currency set through the composite engine. setUserId
        // adds none.
        sdk.verify({ AppMetrica.reportUserProfile(any()) }, times(3))
    }

    @Test
    fun deferredDeeplinkParametersAreStoredAndErrorsRecorded() = withSdk { sdk ->
        app.appMetricaEngine.requestDeferredDeeplinkParameters()
        val deeplink = ArgumentCaptor.forClass(DeferredDeeplinkListener::class.java)
        val parameters = ArgumentCaptor.forClass(DeferredDeeplinkParametersListener::class.java)
        sdk.verify { AppMetrica.requestDeferredDeeplink(deeplink.capture()) }
        sdk.verify { AppMetrica.requestDeferredDeeplinkParameters(parameters.capture()) }

        // A load with a ttclid but no source stores "unknown" as the install source and saves the
        // ttclid.
        parameters.value.onParametersLoaded(mapOf("ttclid" to "tt-1"))
        assertEquals("unknown", app.preferencesRepository.getString("install_source"))
        assertEquals("tt-1", app.analyticsTtclidStorageProvider.get())
        // A later load sets the source to "tiktok", while its empty ttclid leaves the saved "tt-1"
        // untouched.
        parameters.value.onParametersLoaded(mapOf("source" to "tiktok", "ttclid" to ""))
        assertEquals("tiktok", app.preferencesRepository.getString("install_source"))
        assertEquals("tt-1", app.analyticsTtclidStorageProvider.get())

        deeplink.value.onError(DeferredDeeplinkListener.Error.NO_REFERRER, null)
        parameters.value.onError(DeferredDeeplinkParametersListener.Error.PARSE_ERROR, "ref")
        // Each listener error becomes one non-fatal Crashlytics line, so two errors give two
        // lines. The second line names the parameters error and carries the referrer passed in.
        val errors = logs("FirebaseCrashlytics").filter { it.startsWith("non-fatal") }
        assertEquals(2, errors.size)
        assertEquals(true, errors[1].contains("Deferred deeplink parameters error") && errors[1].contains("referrer=ref"))
    }

    @Test
    fun deviceIdIsStoredRetriedOnNetworkErrorsOnly() = withSdk { sdk ->
        val engine = app.appMetricaEngine
        // Each requestStartupParams call pops the next scripted answer and hands it the callback
        // argument at index 1. A call with no answer queued throws from removeFirst.
        val answers = ArrayDeque<(StartupParamsCallback) -> Unit>()
        sdk.`when`<Unit> { AppMetrica.requestStartupParams(any(), any(), anyList()) }.thenAnswer {
            answers.removeFirst()(it.getArgument(1))
        }
        val hash = StartupParamsCallback.Result(
            mapOf("appmetrica_device_id_hash" to StartupParamsItem("hash-1", StartupParamsItemStatus.OK, null))
        )

        // With the stored device id cleared, the static cache reads null.
        Preferences.putString(app, "USER_APPMETRICA_DEVICE_ID", "")
        assertNull(AnalyticEngineYandexAppMetrica.cachedDeviceIdStatic())
        // The scripted sequence is a network error, then success. The fetch retries once and gets
        // hash-1, which is cached, so the third fetch is served without a request and the total
        // stays at two calls.
        answers += { it.onRequestError(StartupParamsCallback.Reason.NETWORK, null) }
        answers += { it.onReceive(hash) }
        assertEquals("hash-1", runBlocking { engine.fetchDeviceIdWithRetry() })
        assertEquals("hash-1", AnalyticEngineYandexAppMetrica.cachedDeviceIdStatic())
        assertEquals("hash-1", runBlocking { engine.fetchDeviceIdWithRetry() })
        sdk.verify({ AppMetrica.requestStartupParams(any(), any(), anyList()) }, times(2))

        // Clearing the preference forces a new request. INVALID_RESPONSE is not retried, so the
        // fetch returns null after a single extra call, three in all.
        Preferences.putString(app, "USER_APPMETRICA_DEVICE_ID", "")
        answers += { it.onRequestError(StartupParamsCallback.Reason.INVALID_RESPONSE, null) }
        assertNull(runBlocking { engine.fetchDeviceIdWithRetry() })
        sdk.verify({ AppMetrica.requestStartupParams(any(), any(), anyList()) }, times(3))
    }

    @Test
    fun advertisingIdIsEmptyWithoutPlayServicesAndCached() {
        val provider = app.analyticsAdvertisingIdProvider
        // The getter runs off the main thread while waitUntil keeps idling the main looper until
        // the future completes.
        val background = Executors.newSingleThreadExecutor()
        val gaid = background.submit<String> { provider.gaid }
        waitUntil { gaid.isDone }
        background.shutdown()

        assertEquals("", gaid.get())
        // The second read also returns empty, and the failure log still appears once, so the
        // result of the failed lookup is cached.
        assertEquals("", provider.gaid)
        assertEquals(1, logs("FirebaseCrashlytics").count { it.startsWith("getGAID failed") })
    }
}

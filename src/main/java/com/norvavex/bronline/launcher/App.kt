package com.norvavex.bronline.launcher

import android.app.Application
import androidx.work.Configuration
import com.norvavex.bronline.analytics.AnalyticEngineAdjust
import com.norvavex.bronline.analytics.AnalyticEngineComposite
import com.norvavex.bronline.analytics.AnalyticEngineYandexAppMetrica
import com.norvavex.bronline.analytics.AnalyticsAdvertisingIdProvider
import com.norvavex.bronline.analytics.AnalyticsFirebaseIdsProvider
import com.norvavex.bronline.analytics.AnalyticsTtclidStorageProvider
import com.norvavex.bronline.game.core.preferences.PreferencesRepository
import com.norvavex.bronline.game.core.utils.payment.BillingClientWrapper
import com.norvavex.bronline.game.core.utils.payment.rustore.RustoreBillingClientWrapper
import com.norvavex.bronline.launcher.di.BillingModule
import com.norvavex.bronline.launcher.di.BillingModule_ProvideRustoreBillingClientWrapperFactory
import com.norvavex.bronline.launcher.di.HelpshiftConfig
import com.norvavex.bronline.launcher.di.HelpshiftManager
import com.norvavex.bronline.launcher.di.HelpshiftManager_Factory
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

/**
 * Builds, once, the objects that the whole app shares.
 */
class App : Application(), Configuration.Provider {

    // UpdateManagerWorker runs on the app's own WorkManager, which asks the Application for its configuration.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    lateinit var preferencesRepository: PreferencesRepository
        private set
    lateinit var analyticsTtclidStorageProvider: AnalyticsTtclidStorageProvider
        private set
    lateinit var appMetricaEngine: AnalyticEngineYandexAppMetrica
        private set
    lateinit var analyticsFirebaseIdsProvider: AnalyticsFirebaseIdsProvider
        private set
    lateinit var adjustEngine: AnalyticEngineAdjust
        private set
    lateinit var analyticEngineComposite: AnalyticEngineComposite
        private set
    lateinit var analyticsAdvertisingIdProvider: AnalyticsAdvertisingIdProvider
        private set
    lateinit var billingClientWrapper: BillingClientWrapper
        private set
    lateinit var rustoreBillingClientWrapper: RustoreBillingClientWrapper
        private set
    lateinit var helpshiftManager: HelpshiftManager
        private set

    override fun onCreate() {
        super.onCreate()
        // HelpshiftManager calls into the engine while it is built.
        System.loadLibrary("game")

        // The default FirebaseApp is kept per process, and initializeApp refuses a second one.
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(
                this,
                FirebaseOptions.Builder()
                    .setApplicationId(Settings.FIREBASE_APPLICATION_ID)
                    .setProjectId(Settings.FIREBASE_PROJECT_ID)
                    .setApiKey(Settings.FIREBASE_API_KEY)
                    .build()
            )
        }

        preferencesRepository = PreferencesRepository(this)
        analyticsTtclidStorageProvider = AnalyticsTtclidStorageProvider(preferencesRepository)
        appMetricaEngine = AnalyticEngineYandexAppMetrica(
            this,
            preferencesRepository,
            Settings.APP_METRICA_API_KEY,
            analyticsTtclidStorageProvider
        )
        analyticsFirebaseIdsProvider = AnalyticsFirebaseIdsProvider(this)
        adjustEngine = AnalyticEngineAdjust()
        analyticEngineComposite = AnalyticEngineComposite(setOf(appMetricaEngine))
        analyticsAdvertisingIdProvider = AnalyticsAdvertisingIdProvider(this)

        val billingModule = BillingModule()
        billingClientWrapper = billingModule.provideBillingClientWrapper(
            this,
            appMetricaEngine,
            analyticsTtclidStorageProvider,
            analyticsFirebaseIdsProvider,
            adjustEngine,
            analyticEngineComposite
        )
        rustoreBillingClientWrapper = BillingModule_ProvideRustoreBillingClientWrapperFactory.create(
            billingModule,
            { appMetricaEngine },
            { analyticsTtclidStorageProvider },
            { analyticsFirebaseIdsProvider },
            { adjustEngine },
            { analyticEngineComposite }
        ).get()

        val helpshiftConfig = HelpshiftConfig(
            enabled = Settings.HELPSHIFT_ENABLED,
            domain = Settings.HELPSHIFT_DOMAIN,
            platformId = Settings.HELPSHIFT_PLATFORM_ID,
            enableLogging = Settings.HELPSHIFT_LOGGING
        )
        helpshiftManager = HelpshiftManager_Factory.create(
            { this },
            { helpshiftConfig },
            { analyticsFirebaseIdsProvider }
        ).get()
    }
}

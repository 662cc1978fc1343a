/*
 * Dagger module that creates the two billing client wrappers as singletons. Both receive the same
 * injected analytics engines, the ttclid storage and the Firebase ids provider. Only the standard
 * wrapper also gets the Application.
 */
package com.norvavex.bronline.launcher.di

import android.app.Application
import com.norvavex.bronline.analytics.AnalyticEngineAdjust
import com.norvavex.bronline.analytics.AnalyticEngineComposite
import com.norvavex.bronline.analytics.AnalyticEngineYandexAppMetrica
import com.norvavex.bronline.analytics.AnalyticsFirebaseIdsProvider
import com.norvavex.bronline.analytics.AnalyticsTtclidStorageProvider
import com.norvavex.bronline.game.core.utils.payment.BillingClientWrapper
import com.norvavex.bronline.game.core.utils.payment.rustore.RustoreBillingClientWrapper
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
class BillingModule {

    /**
     * Because of the singleton scope, every injection point shares one BillingClientWrapper built
     * from these analytics dependencies.
     */
    @Provides
    @Singleton
    fun provideBillingClientWrapper(
        application: Application,
        appMetricaEngine: AnalyticEngineYandexAppMetrica,
        ttclidStorage: AnalyticsTtclidStorageProvider,
        analyticsFirebaseIdsProvider: AnalyticsFirebaseIdsProvider,
        adjustEngine: AnalyticEngineAdjust,
        analyticEngineComposite: AnalyticEngineComposite
    ): BillingClientWrapper {
        // Named arguments tie each dependency to its constructor parameter, so reordering the
        // constructor parameters does not silently swap the analytics instances.
        return BillingClientWrapper(
            application = application,
            appMetricaEngine = appMetricaEngine,
            ttclidStorage = ttclidStorage,
            analyticsFirebaseIdsProvider = analyticsFirebaseIdsProvider,
            adjustEngine = adjustEngine,
            analyticEngineComposite = analyticEngineComposite
        )
    }

    /**
     * This RuStore counterpart takes the same analytics set but no Application. It is also a
     * singleton, so it shares the engine instances with the other wrapper.
     */
    @Provides
    @Singleton
    fun provideRustoreBillingClientWrapper(
        appMetricaEngine: AnalyticEngineYandexAppMetrica,
        ttclidStorage: AnalyticsTtclidStorageProvider,
        analyticsFirebaseIdsProvider: AnalyticsFirebaseIdsProvider,
        adjustEngine: AnalyticEngineAdjust,
        analyticEngineComposite: AnalyticEngineComposite
    ): RustoreBillingClientWrapper {
        return RustoreBillingClientWrapper(
            appMetricaEngine = appMetricaEngine,
            ttclidStorage = ttclidStorage,
            analyticsFirebaseIdsProvider = analyticsFirebaseIdsProvider,
            adjustEngine = adjustEngine,
            analyticEngineComposite = analyticEngineComposite
        )
    }
}

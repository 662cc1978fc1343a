package com.norvavex.bronline.game.core.utils.payment

import android.app.Application
import com.norvavex.bronline.analytics.AnalyticEngineAdjust
import com.norvavex.bronline.analytics.AnalyticEngineComposite
import com.norvavex.bronline.analytics.AnalyticEngineYandexAppMetrica
import com.norvavex.bronline.analytics.AnalyticsFirebaseIdsProvider
import com.norvavex.bronline.analytics.AnalyticsTtclidStorageProvider

/**
 * The default store's billing wrapper, built by BillingModule beside the RuStore one.
 */
class BillingClientWrapper(
    application: Application,
    appMetricaEngine: AnalyticEngineYandexAppMetrica,
    ttclidStorage: AnalyticsTtclidStorageProvider,
    analyticsFirebaseIdsProvider: AnalyticsFirebaseIdsProvider,
    adjustEngine: AnalyticEngineAdjust,
    analyticEngineComposite: AnalyticEngineComposite
)

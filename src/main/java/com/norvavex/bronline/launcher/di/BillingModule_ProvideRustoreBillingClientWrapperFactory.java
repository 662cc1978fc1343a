/*
 * Supplies a RustoreBillingClientWrapper to Dagger by holding the module plus five
 * analytics-related providers and, on each get(), resolving them and passing the results to the
 * module's provides method. create builds the factory, get resolves the dependencies, and the
 * static provideRustoreBillingClientWrapper does the actual delegation and the null check, so that
 * static method is the single path every instance goes through.
 */
package com.norvavex.bronline.launcher.di;

import com.norvavex.bronline.analytics.AnalyticEngineAdjust;
import com.norvavex.bronline.analytics.AnalyticEngineComposite;
import com.norvavex.bronline.analytics.AnalyticEngineYandexAppMetrica;
import com.norvavex.bronline.analytics.AnalyticsFirebaseIdsProvider;
import com.norvavex.bronline.analytics.AnalyticsTtclidStorageProvider;
import com.norvavex.bronline.game.core.utils.payment.rustore.RustoreBillingClientWrapper;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

/**
 * The singleton scope is recorded only as metadata here: get() keeps no cached value, so every
 * call to it runs the module's provides method again.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class BillingModule_ProvideRustoreBillingClientWrapperFactory implements Factory<RustoreBillingClientWrapper> {
  /**
   * Receiver for the provides call; the wrapper is built by this module object, not by this
   * factory.
   */
  private final BillingModule module;

  private final Provider<AnalyticEngineYandexAppMetrica> appMetricaEngineProvider;

  private final Provider<AnalyticsTtclidStorageProvider> ttclidStorageProvider;

  private final Provider<AnalyticsFirebaseIdsProvider> analyticsFirebaseIdsProvider;

  private final Provider<AnalyticEngineAdjust> adjustEngineProvider;

  private final Provider<AnalyticEngineComposite> analyticEngineCompositeProvider;

  /**
   * Private so instances come only through create; the providers are stored unresolved and nothing
   * is fetched from them until get() runs.
   */
  private BillingModule_ProvideRustoreBillingClientWrapperFactory(BillingModule module,
      Provider<AnalyticEngineYandexAppMetrica> appMetricaEngineProvider,
      Provider<AnalyticsTtclidStorageProvider> ttclidStorageProvider,
      Provider<AnalyticsFirebaseIdsProvider> analyticsFirebaseIdsProvider,
      Provider<AnalyticEngineAdjust> adjustEngineProvider,
      Provider<AnalyticEngineComposite> analyticEngineCompositeProvider) {
    this.module = module;
    this.appMetricaEngineProvider = appMetricaEngineProvider;
    this.ttclidStorageProvider = ttclidStorageProvider;
    this.analyticsFirebaseIdsProvider = analyticsFirebaseIdsProvider;
    this.adjustEngineProvider = adjustEngineProvider;
    this.analyticEngineCompositeProvider = analyticEngineCompositeProvider;
  }

  @Override
  public RustoreBillingClientWrapper get() {
    // All five providers are resolved on every call, in the same order as the module method's
    // parameters: app metrica engine, ttclid storage, firebase ids, adjust engine, then composite
    // engine.
    return provideRustoreBillingClientWrapper(module, appMetricaEngineProvider.get(), ttclidStorageProvider.get(), analyticsFirebaseIdsProvider.get(), adjustEngineProvider.get(), analyticEngineCompositeProvider.get());
  }

  public static BillingModule_ProvideRustoreBillingClientWrapperFactory create(BillingModule module,
      Provider<AnalyticEngineYandexAppMetrica> appMetricaEngineProvider,
      Provider<AnalyticsTtclidStorageProvider> ttclidStorageProvider,
      Provider<AnalyticsFirebaseIdsProvider> analyticsFirebaseIdsProvider,
      Provider<AnalyticEngineAdjust> adjustEngineProvider,
      Provider<AnalyticEngineComposite> analyticEngineCompositeProvider) {
    return new BillingModule_ProvideRustoreBillingClientWrapperFactory(module, appMetricaEngineProvider, ttclidStorageProvider, analyticsFirebaseIdsProvider, adjustEngineProvider, analyticEngineCompositeProvider);
  }

  /**
   * Static so the same delegation can be called with already-resolved dependencies, without a
   * factory instance.
   */
  public static RustoreBillingClientWrapper provideRustoreBillingClientWrapper(
      BillingModule instance, AnalyticEngineYandexAppMetrica appMetricaEngine,
      AnalyticsTtclidStorageProvider ttclidStorage,
      AnalyticsFirebaseIdsProvider analyticsFirebaseIdsProvider,
      AnalyticEngineAdjust adjustEngine, AnalyticEngineComposite analyticEngineComposite) {
    // checkNotNullFromProvides throws if the module returns null, so a null wrapper never reaches
    // the caller from this path.
    return Preconditions.checkNotNullFromProvides(instance.provideRustoreBillingClientWrapper(appMetricaEngine, ttclidStorage, analyticsFirebaseIdsProvider, adjustEngine, analyticEngineComposite));
  }
}

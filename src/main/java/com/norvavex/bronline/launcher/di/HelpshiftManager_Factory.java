/*
 * Builds a HelpshiftManager for Dagger in two steps: constructor injection with the app and
 * config, then field injection of the analytics firebase ids provider through the members
 * injector.
 */
package com.norvavex.bronline.launcher.di;

import com.norvavex.bronline.analytics.AnalyticsFirebaseIdsProvider;
import com.norvavex.bronline.launcher.App;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class HelpshiftManager_Factory implements Factory<HelpshiftManager> {
  private final Provider<App> appProvider;

  private final Provider<HelpshiftConfig> configProvider;

  private final Provider<AnalyticsFirebaseIdsProvider> analyticsFirebaseIdsProvider;

  /**
   * Providers are kept unresolved; each get() fetches fresh values from all three.
   */
  private HelpshiftManager_Factory(Provider<App> appProvider,
      Provider<HelpshiftConfig> configProvider,
      Provider<AnalyticsFirebaseIdsProvider> analyticsFirebaseIdsProvider) {
    this.appProvider = appProvider;
    this.configProvider = configProvider;
    this.analyticsFirebaseIdsProvider = analyticsFirebaseIdsProvider;
  }

  @Override
  public HelpshiftManager get() {
    // The analytics provider is injected only after the constructor returns, so it is not yet set
    // while the HelpshiftManager constructor runs.
    HelpshiftManager instance = newInstance(appProvider.get(), configProvider.get());
    HelpshiftManager_MembersInjector.injectAnalyticsFirebaseIdsProvider(instance, analyticsFirebaseIdsProvider.get());
    return instance;
  }

  public static HelpshiftManager_Factory create(Provider<App> appProvider,
      Provider<HelpshiftConfig> configProvider,
      Provider<AnalyticsFirebaseIdsProvider> analyticsFirebaseIdsProvider) {
    return new HelpshiftManager_Factory(appProvider, configProvider, analyticsFirebaseIdsProvider);
  }

  /**
   * Covers only the constructor arguments; an instance made here directly lacks the analytics
   * firebase ids provider until it is injected separately.
   */
  public static HelpshiftManager newInstance(App app, HelpshiftConfig config) {
    return new HelpshiftManager(app, config);
  }
}

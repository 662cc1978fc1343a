package com.norvavex.bronline.launcher.di;

import com.norvavex.bronline.analytics.AnalyticsFirebaseIdsProvider;

import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.QualifierMetadata;

@QualifierMetadata
@DaggerGenerated
public final class HelpshiftManager_MembersInjector {
  @InjectedFieldSignature("com.norvavex.bronline.launcher.di.HelpshiftManager.analyticsFirebaseIdsProvider")
  public static void injectAnalyticsFirebaseIdsProvider(HelpshiftManager instance,
      AnalyticsFirebaseIdsProvider analyticsFirebaseIdsProvider) {
    instance.analyticsFirebaseIdsProvider = analyticsFirebaseIdsProvider;
  }
}

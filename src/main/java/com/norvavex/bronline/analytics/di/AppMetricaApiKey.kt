package com.norvavex.bronline.analytics.di

import javax.inject.Qualifier

/**
 * Marks the AppMetrica API key among the injected strings.
 */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class AppMetricaApiKey

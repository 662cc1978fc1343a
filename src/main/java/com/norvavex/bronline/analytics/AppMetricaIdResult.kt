package com.norvavex.bronline.analytics

import io.appmetrica.analytics.StartupParamsCallback

/**
 * What one AppMetrica startup-params request gave: the device id hash, or the reason it failed.
 */
sealed class AppMetricaIdResult {

    data class Success(val id: String?) : AppMetricaIdResult()

    data class Error(
        val reason: StartupParamsCallback.Reason,
        val result: StartupParamsCallback.Result?
    ) : AppMetricaIdResult()
}

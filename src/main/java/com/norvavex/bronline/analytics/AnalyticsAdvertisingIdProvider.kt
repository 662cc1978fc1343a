package com.norvavex.bronline.analytics

import android.app.Application

import com.norvavex.bronline.game.core.extension.empty
import com.norvavex.bronline.game.core.utils.crashlyticsLog
import com.google.android.gms.ads.identifier.AdvertisingIdClient

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Provider for Google Advertising ID (GAID).
 *
 * Advertising ID is a unique identifier provided by Google Play Services
 * for advertising and analytics purposes. It's accessed via
 * AdvertisingIdClient.getAdvertisingIdInfo().
 *
 * Note: The value is memoized after the first access (empty or the actual ID)
 * and reused for the lifetime of this provider.
 *
 * @property application Application context for accessing Google Play Services.
 */
@Singleton
class AnalyticsAdvertisingIdProvider @Inject constructor(
    private val application: Application
) {

    @Volatile
    private var cachedGaid: String? = null

    /**
     * Returns a Google Advertising ID or an empty string if not available.
     *
     * The ID is fetched once per provider instance and cached. Subsequent
     * calls return the cached value without touching AdvertisingIdClient.
     */
    val gaid: String
        get() {
            // Reads the volatile field once so the check and the return see the same value.
            val cachedGaid = this.cachedGaid
            if (cachedGaid != null) {
                return cachedGaid
            } else {
                var gaid: String
                try {
                    // getAdvertisingIdInfo blocks and rejects the main thread; that failure lands
                    // in the catch and caches an empty id.
                    gaid = AdvertisingIdClient.getAdvertisingIdInfo(application).id.orEmpty()
                } catch (e: Exception) {
                    crashlyticsLog("getGAID failed: $e")
                    gaid = String.empty()
                }
                // Failures are cached too, so an empty result is never retried. Concurrent first
                // calls may each query the client; the last write wins.
                this.cachedGaid = gaid
                return gaid
            }
        }
}

package com.norvavex.bronline.analytics

import com.norvavex.bronline.game.core.preferences.PreferencesRepository

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Keeps the ttclid that the deferred deeplink parameters brought; empty until one arrives.
 */
@Singleton
class AnalyticsTtclidStorageProvider @Inject constructor(
    private val preferencesRepository: PreferencesRepository
) {

    fun save(ttclid: String) = preferencesRepository.putString(TTCLID_KEY, ttclid)

    fun get(): String = preferencesRepository.getString(TTCLID_KEY)

    private companion object {
        const val TTCLID_KEY = "ttclid"
    }
}

package com.norvavex.bronline.analytics

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Hands what the whole app reports to every analytics engine.
 */
@Singleton
class AnalyticEngineComposite @Inject constructor(
    private val engines: Set<@JvmSuppressWildcards IAnalyticEngine>
) {

    var gpCurrency: String = ""
        set(value) {
            field = value
            engines.forEach { it.setGpCurrency(value) }
        }
}

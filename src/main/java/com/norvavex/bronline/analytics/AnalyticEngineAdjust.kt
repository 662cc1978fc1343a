package com.norvavex.bronline.analytics

import com.adjust.sdk.Adjust

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Adjust's side of the analytics: the device id (adid) that Adjust gives once it is known.
 */
@Singleton
class AnalyticEngineAdjust @Inject constructor() {

    @Volatile
    private var adid: String? = null

    init {
        Adjust.getAdid { adid = it }
    }

    /**
     * Null until Adjust has given an id.
     */
    fun cachedAdid(): String? = adid
}

package com.norvavex.bronline.analytics

import android.app.Activity
import android.net.Uri

/**
 * One analytics backend, as the game reports to it.
 */
interface IAnalyticEngine {

    fun reportEvent(name: String, json: String)

    fun pauseSession(activity: Activity)

    fun resumeSession(activity: Activity)

    fun setNickServer(nickServer: String)

    fun setDeviceLanguageAndGeo(language: String, geo: String)

    fun setGpCurrency(currency: String)

    fun setUserId(id: String)

    fun reportAppOpen(activity: Activity, url: Uri?)

    fun requestDeferredDeeplinkParameters()

    fun reportLogin(playerId: Int, serverId: Int, nick: String)

    suspend fun reportPurchase(
        playerId: Int,
        serverId: Int,
        amount: String,
        currency: String,
        nick: String,
        productId: String,
        bc: Int
    )
}

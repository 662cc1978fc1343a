package com.norvavex.bronline.analytics

import android.app.Application

import com.norvavex.bronline.game.core.utils.crashlyticsLog
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.installations.FirebaseInstallations

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.tasks.await

/**
 * Firebase's ids of this install: Analytics' app instance id and the Installations id.
 */
@Singleton
class AnalyticsFirebaseIdsProvider @Inject constructor(
    application: Application
) {

    @Volatile
    private var appInstanceId: String? = null

    init {
        FirebaseAnalytics.getInstance(application).appInstanceId
            .addOnSuccessListener { appInstanceId = it }
            .addOnFailureListener { crashlyticsLog("getAppInstanceId failed: $it") }
    }

    /**
     * Null until Firebase Analytics has given the id.
     */
    fun getAppInstanceId(): String? = appInstanceId

    /**
     * Null when Firebase Installations can't give an id.
     */
    suspend fun getInstallationIdAsync(): String? = try {
        FirebaseInstallations.getInstance().id.await()
    } catch (e: Exception) {
        crashlyticsLog("getInstallationId failed: $e")
        null
    }
}

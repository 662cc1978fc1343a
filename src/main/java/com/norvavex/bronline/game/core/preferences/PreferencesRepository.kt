package com.norvavex.bronline.game.core.preferences

import android.app.Application

import javax.inject.Inject
import javax.inject.Singleton

/**
 * [Preferences] for the injected classes, which hold the Application instead of a Context.
 */
@Singleton
class PreferencesRepository @Inject constructor(
    private val application: Application
) {

    fun putString(key: String, value: String) = Preferences.putString(application, key, value)

    /**
     * "" when unset.
     */
    fun getString(key: String): String = Preferences.getString(application, key)
}

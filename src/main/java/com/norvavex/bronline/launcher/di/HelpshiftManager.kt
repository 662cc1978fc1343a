/*
 * Wraps the Helpshift support SDK. The SDK is installed and the native side is initialised at
 * construction, but only when the config allows it. Each show call launches a coroutine on the
 * activity's lifecycle scope and logs the player in from stored preferences. It then applies the
 * stored UI language and opens the conversation or the FAQ screen with metadata built from
 * preferences and the Firebase installation id. The cached id and nick are shared across calls, so
 * Helpshift.login runs only when the identity changes.
 */
package com.norvavex.bronline.launcher.di

import androidx.activity.ComponentActivity
import androidx.annotation.Keep
import androidx.lifecycle.lifecycleScope
import com.norvavex.bronline.analytics.AnalyticsFirebaseIdsProvider
import com.norvavex.bronline.game.core.JNIActivity
import com.norvavex.bronline.game.core.preferences.Preferences
import com.norvavex.bronline.game.core.utils.crashlyticsRecordNewException
import com.norvavex.bronline.game.core.utils.getServerId
import com.norvavex.bronline.launcher.App
import com.helpshift.Helpshift
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.launch

@Singleton
class HelpshiftManager @Inject constructor(
    private val app: App,
    private val config: HelpshiftConfig
) {

    private companion object {
        const val USER_IDENTITY_UNKNOWN_PLAYER_ID = -1
        const val FLAVOR_KEY = "app_flavor"
        const val PLAYER_NICK_KEY = "player_name"
        const val SERVER_ID_KEY = "server_id"
        const val SUPPORT_ENTRY_POINT_KEY = "support_entry_point"
        const val FIREBASE_ID_KEY = "firebase_id"

        const val CUSTOM_METADATA_ARG = "customMetadata"
        const val USER_ID_ARG = "userId"
        const val USER_NAME_ARG = "userName"
        const val HELPSHIFT_LOGGING_ARG = "enableLogging"
        const val UNKNOWN_PLAYER_NAME = "Unknown Player"
    }

    /**
     * This field is filled by field injection after the constructor and its init block have run,
     * so it must only be read from later calls such as getMetadata.
     */
    @Inject
    lateinit var analyticsFirebaseIdsProvider: AnalyticsFirebaseIdsProvider

    /**
     * Installation needs all three conditions: enabled true but a blank domain such as "  " gives
     * false. In that case nothing is installed and isInitialized stays false.
     */
    private val canInstall = config.enabled &&
        config.domain.isNotBlank() &&
        config.platformId.isNotBlank()
    private var lastUsedId: String? = null
    private var lastUsedNick: String? = null

    var isInitialized: Boolean = false
        private set

    init {
        if (canInstall) {
            install()
            nativeInit()
        }
    }

    private fun install() {
        val installConfig = mutableMapOf(
            HELPSHIFT_LOGGING_ARG to config.enableLogging
        )

        try {
            Helpshift.install(
                app,
                config.platformId,
                config.domain,
                installConfig
            )
        } catch (e: Exception) {
            crashlyticsRecordNewException(
                message = "Helpshift.install() $e"
            )
        }

        // The flag is set after the install attempt, including when install() threw and the
        // exception was only recorded.
        isInitialized = true
    }

    fun showSupport(activity: ComponentActivity, entryPoint: String) {
        // The work is tied to the activity lifecycle, so the login and the screen opening are
        // cancelled if the activity is destroyed first.
        activity.lifecycleScope.launch {
            // If login reports failure, the language is not applied and no conversation is shown.
            if (!login()) return@launch

            applyLanguage()

            val customMetadata = getMetadata(entryPoint)
            Helpshift.showConversation(
                activity,
                mapOf(CUSTOM_METADATA_ARG to customMetadata)
            )
        }
    }

    fun showFAQs(activity: ComponentActivity, entryPoint: String) {
        activity.lifecycleScope.launch {
            if (!login()) return@launch

            applyLanguage()

            val customMetadata = getMetadata(entryPoint)
            Helpshift.showFAQs(
                activity,
                mapOf(CUSTOM_METADATA_ARG to customMetadata)
            )
        }
    }

    @Keep
    fun showSupport(entryPoint: String) {
        // These @Keep overloads take the activity from JNIActivity.getContext() instead of a
        // caller argument.
        val activityContext = JNIActivity.getContext()
        showSupport(activityContext, entryPoint)
    }

    @Keep
    fun showFAQs(entryPoint: String) {
        val activityContext = JNIActivity.getContext()
        showFAQs(activityContext, entryPoint)
    }

    private suspend fun getMetadata(entryPoint: String): Map<String, Any> = buildMap {
        put(FLAVOR_KEY, "market")
        put(PLAYER_NICK_KEY, getPlayerNick())
        put(SERVER_ID_KEY, getServerId(app))
        put(SUPPORT_ENTRY_POINT_KEY, entryPoint)

        // The Firebase key is added only when an installation id is returned. The suspend call is
        // why getMetadata must run inside the coroutine.
        analyticsFirebaseIdsProvider.getInstallationIdAsync()?.let {
            put(FIREBASE_ID_KEY, it)
        }
    }

    private fun getPlayerNick(): String {
        return Preferences.getString(
            app,
            "players_nick",
            UNKNOWN_PLAYER_NAME
        )
    }

    /**
     * The account id is stored as an integer and returned as a string. A missing value gives "-1",
     * and a stored 12345 gives "12345".
     */
    private fun getPlayerId(): String {
        return Preferences.getInteger(
            app,
            "USER_ACCOUNT_ID",
            USER_IDENTITY_UNKNOWN_PLAYER_ID
        ).toString()
    }

    private fun applyLanguage() {
        val language = Preferences.getString(
            app,
            "uiLanguage"
        )!!

        // An empty stored language leaves Helpshift's current language unchanged.
        if (language.isNotEmpty()) {
            Helpshift.setLanguage(language)
        }
    }

    private fun login(): Boolean {
        val playerId = getPlayerId()
        val playerNick = getPlayerNick()
        // For example, the same id "12345" and nick as the previous call returns true without
        // calling Helpshift again.
        if (playerId == lastUsedId && playerNick == lastUsedNick) return true

        // The cache is updated before Helpshift.login is called, whatever that call then returns.
        lastUsedId = playerId
        lastUsedNick = playerNick
        val identity = mapOf(
            USER_ID_ARG to playerId,
            USER_NAME_ARG to playerNick
        )

        return Helpshift.login(identity)
    }

    private external fun nativeInit()
}

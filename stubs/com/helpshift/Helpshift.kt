// Stand-in for the Helpshift support SDK, which isn't served: it logs what it gets and shows nothing.
package com.helpshift

import android.app.Activity
import android.app.Application
import android.util.Log

object Helpshift {

    private const val TAG = "Helpshift"
    private var installed = false

    @JvmStatic
    fun install(application: Application, platformId: String, domain: String, config: Map<String, Any>) {
        installed = true
        Log.i(TAG, "install $platformId@$domain $config")
    }

    /** Refused before install. */
    @JvmStatic
    fun login(identity: Map<String, String>): Boolean {
        if (!installed) {
            Log.w(TAG, "login refused: not installed")
            return false
        }
        Log.i(TAG, "login $identity")
        return true
    }

    @JvmStatic
    fun setLanguage(language: String) {
        Log.i(TAG, "setLanguage $language")
    }

    @JvmStatic
    fun showConversation(activity: Activity, config: Map<String, Any>) {
        // The activity goes unused, while Helpshift would open its conversation screen over it.
        Log.i(TAG, "showConversation $config")
    }

    @JvmStatic
    fun showFAQs(activity: Activity, config: Map<String, Any>) {
        Log.i(TAG, "showFAQs $config")
    }
}

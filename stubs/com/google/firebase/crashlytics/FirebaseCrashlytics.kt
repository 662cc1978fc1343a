// Stand-in for Firebase Crashlytics, which isn't served: what the app reports goes to Logcat.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {

    fun log(message: String) {
        Log.i(TAG, message)
    }

    fun recordException(throwable: Throwable) {
        // Only the throwable's text is logged, with no stack trace, which Crashlytics itself
        // records.
        Log.w(TAG, "non-fatal: $throwable")
    }

    fun setCustomKey(key: String, value: String) {
        Log.i(TAG, "custom key $key=$value")
    }

    companion object {
        private const val TAG = "FirebaseCrashlytics"
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}

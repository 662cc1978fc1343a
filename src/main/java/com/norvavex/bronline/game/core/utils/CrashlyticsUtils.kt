package com.norvavex.bronline.game.core.utils

import com.google.firebase.crashlytics.FirebaseCrashlytics

private fun withTag(message: String, tag: String?) = if (tag == null) message else "[$tag] $message"

/**
 * Adds a line to the log that Crashlytics sends with the next report.
 */
fun crashlyticsLog(message: String, tag: String? = null) {
    FirebaseCrashlytics.getInstance().log(withTag(message, tag))
}

/**
 * Records a non-fatal report whose exception carries the message.
 */
fun crashlyticsRecordNewException(message: String, tag: String? = null) {
    FirebaseCrashlytics.getInstance().recordException(Exception(withTag(message, tag)))
}

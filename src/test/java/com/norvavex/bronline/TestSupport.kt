/*
 * Shared helpers for the Robolectric tests: the running App, a fully set-up JNIActivity, the
 * logged messages for a tag, and a polling wait that also drains the main looper.
 */
package com.norvavex.bronline

import com.norvavex.bronline.game.core.JNIActivity
import com.norvavex.bronline.launcher.App
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/**
 * The cast fails if the test application is not App.
 */
val app: App get() = RuntimeEnvironment.getApplication() as App

/**
 * setup() takes the activity through create, start, resume and visible before it is returned.
 */
fun startGame(): JNIActivity = Robolectric.buildActivity(JNIActivity::class.java).setup().get()

/** What was logged under the tag: the engine stand-in logs as "Engine". */
fun logs(tag: String): List<String> = ShadowLog.getLogsForTag(tag).map { it.msg }

/** Runs the main looper until the condition holds: SDK callbacks arrive on other threads. */
fun waitUntil(condition: () -> Boolean) {
    // Polls for up to 20 seconds with 10 ms sleeps, then checks the condition once more so a late
    // success still passes and a timeout fails with "timed out".
    val end = System.currentTimeMillis() + 20_000
    while (!condition() && System.currentTimeMillis() < end) {
        // Each round runs main-thread work posted so far, which delivers callbacks that other
        // threads post to the main looper.
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }
    assertTrue("timed out", condition())
}

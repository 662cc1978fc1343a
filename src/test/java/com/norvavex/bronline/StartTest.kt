package com.norvavex.bronline

import android.opengl.GLSurfaceView
import android.view.ViewGroup
import com.norvavex.bronline.game.core.JNIActivity
import com.norvavex.bronline.launcher.App
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun appStartsAndShowsTheGame() {
        val app = RuntimeEnvironment.getApplication() as App
        val activity = Robolectric.buildActivity(JNIActivity::class.java).setup().get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        assertTrue(content is GLSurfaceView)
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end && ShadowLog.getLogsForTag("FirebaseCrashlytics").none { "Market update check failed" in it.msg }) {
            ShadowLooper.idleMainLooper(); Thread.sleep(20)
        }
        ShadowLog.getLogs().forEach { println("${it.tag}: ${it.msg}") }
        assertTrue(app.helpshiftManager.isInitialized)
    }
}

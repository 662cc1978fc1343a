/*
 * Drives JNIActivity start-up and its GL renderer, observing the native engine through the lines
 * it logs under the Engine tag. The GLSurfaceView's renderer starts the engine on the first
 * surface size, steps it on each frame and resizes it afterward. A second onSurfaceCreated posts a
 * restart and stops frames. The start line ends with a JSON parameter block that engineParameters
 * parses. Other tests cover first-launch preference defaults, runInit without a surface size, and
 * Play in-app update errors when the Play Store is absent.
 */
package com.norvavex.bronline

import android.opengl.GLSurfaceView
import android.os.Looper
import android.view.ViewGroup
import com.norvavex.bronline.game.core.JNIActivity
import com.norvavex.bronline.game.core.preferences.Preferences
import com.norvavex.bronline.launcher.Settings
import com.norvavex.bronline.launcher.update.MarketAppUpdateHelper
import com.google.android.play.core.install.InstallException
import com.google.android.play.core.install.model.InstallErrorCode
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartTest {

    /**
     * The GL10 and EGLConfig mocks are only passed through to the renderer callbacks.
     */
    private val gl = mock(GL10::class.java)
    private val config = mock(EGLConfig::class.java)

    /**
     * The game surface is taken as the first child of the content view.
     */
    private fun JNIActivity.surface() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as GLSurfaceView

    /** The renderer that the GLSurfaceView's GL thread drives. */
    private fun JNIActivity.glRenderer() =
        GLSurfaceView::class.java.getDeclaredField("mRenderer").apply { isAccessible = true }.get(surface()) as GLSurfaceView.Renderer

    /**
     * Parses the text after "parameters=" on the last start line, so the newest runInit wins.
     */
    private fun engineParameters() = JSONObject(logs("Engine").last { it.startsWith("start ") }.substringAfter("parameters="))

    @Test
    fun appBuildsItsObjectsOnceAndTheGameStarts() {
        val activity = startGame()

        assertEquals(1, logs("Helpshift").count { it.startsWith("install") })
        assertEquals(listOf("nativeInit: support manager kept"), logs("Engine"))
        assertSame(activity, JNIActivity.getContext())
        assertTrue(activity.surface().isAttachedToWindow)
        // The market update check runs in the background, and the test waits for its failure to
        // reach Crashlytics.
        waitUntil { logs("FirebaseCrashlytics").any { "Market update check failed" in it && "-9" in it } }
    }

    @Test
    fun glThreadStartsStepsAndResizesTheEngine() {
        Preferences.putString(app, "players_nick", "Ivan_Petrov")
        val activity = startGame()
        val renderer = activity.glRenderer()

        renderer.onSurfaceCreated(gl, config)
        assertEquals("etc2", activity.renderer.mainActivityViewModel!!.currentArchitectureFolder.value)
        // The first size starts the engine. Robolectric's default 160 dpi gives density 1.00 in
        // the start line.
        renderer.onSurfaceChanged(gl, 1280, 720)

        val start = logs("Engine").single { it.startsWith("start ") }
        assertTrue(start, start.startsWith("start 1280x720 dpi=160 density=1.00 version=1419 nick=Ivan_Petrov distribution=0 build=0 "))
        val parameters = engineParameters()
        assertEquals(Settings.CURRENT_API_URL, parameters.getString("apiUrl"))
        assertEquals(Settings.URL_OFFER, parameters.getString("offerUrl"))
        assertEquals(3, parameters.getInt("keyboardVersion"))
        assertEquals(100, parameters.getInt("effvolume"))
        assertEquals(1.0, parameters.getDouble("joysens"), 0.0)

        renderer.onDrawFrame(gl)
        renderer.onSurfaceChanged(gl, 1920, 1080)
        // The frame logs "step 1", and a later size change only resizes, so there is still one
        // start line.
        assertEquals(listOf("step 1", "resize 1920x1080"), logs("Engine").takeLast(2))
        assertEquals(1, logs("Engine").count { it.startsWith("start ") })

        // A lost GL context: the restart is posted, not run, and frames stop.
        ShadowLooper.idleMainLooper()
        renderer.onSurfaceCreated(gl, config)
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle)
        renderer.onDrawFrame(gl)
        // After that the frame logs nothing, so the resize stays the last Engine line.
        assertEquals("resize 1920x1080", logs("Engine").last())
    }

    @Test
    fun firstLaunchDefaultsAreWrittenOnce() {
        val activity = startGame()
        // A surface size is set first, because runInit without one starts nothing.
        activity.renderer.onSurfaceChanged(gl, 1280, 720)
        activity.renderer.runInit(activity)
        // The first run writes hud_style 1 and passes censoredRadio 0.
        assertEquals(1, Preferences.getInteger(app, "hud_style"))
        assertEquals(0, engineParameters().getInt("censoredRadio"))

        Preferences.putInteger(app, "hud_style", 2)
        Preferences.putInteger(app, "radio_without_censorship", 1)
        // On a second run the changed preferences pass through unchanged, so the defaults are not
        // written again.
        activity.renderer.runInit(activity)
        assertEquals(2, engineParameters().getInt("hudStyle"))
        assertEquals(1, engineParameters().getInt("censoredRadio"))
    }

    @Test
    fun runInitWithoutSizeStartsNothing() {
        val activity = startGame()
        activity.renderer.runInit(activity)
        assertTrue(logs("FirebaseCrashlytics").any { "Error size GLSurface!" in it })
        assertTrue(logs("Engine").none { it.startsWith("start ") })
    }

    @Test
    fun marketUpdateEndsInOnErrorWithoutPlayStore() {
        val helper = startGame().marketAppUpdateHelper
        val errors = mutableListOf<Throwable>()
        // Only onError is supplied, collecting each failure.
        helper.checkForUpdate(callbacks = MarketAppUpdateHelper.Callbacks(onError = { errors += it }))
        waitUntil { errors.size == 1 }
        // Resuming reports the same error a second time.
        helper.resumeUpdateIfNeeded()
        waitUntil { errors.size == 2 }
        assertTrue(errors.all { (it as InstallException).errorCode == InstallErrorCode.ERROR_PLAY_STORE_NOT_FOUND })

        helper.release()
        helper.startUpdate()
        // After release, startUpdate adds no error, so the count stays at two.
        assertEquals(2, errors.size)
    }
}

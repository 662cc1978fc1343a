/*
 * Drives a native game engine from an Android GLSurfaceView. The GL thread calls onSurfaceCreated,
 * onSurfaceChanged and onDrawFrame, while runInit, called with a JNIActivity, starts the engine
 * once a surface size is known. onSurfaceCreated picks a texture folder from the GL extension list
 * and hands it to the view model, and onSurfaceChanged records the first surface size. runInit
 * then fills missing preferences with defaults, packs settings and endpoint values into a JSON
 * string and passes it with screen metrics to JNILib.start, whose result gates every later step
 * and resize call. A second onSurfaceCreated in the same process is treated as a lost GL context
 * and leads to a full app restart.
 */
package com.norvavex.bronline.game.core

import android.content.Context
import android.content.Intent
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Pair
import android.view.WindowManager
import com.norvavex.bronline.game.core.preferences.Preferences
import com.norvavex.bronline.game.core.utils.crashlyticsLog
import com.norvavex.bronline.game.core.utils.crashlyticsRecordNewException
import com.norvavex.bronline.launcher.Settings
import com.norvavex.bronline.launcher.viewmodel.MainActivityViewModel
import java.nio.charset.StandardCharsets
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.system.exitProcess
import org.json.JSONObject

/**
 * The view model is nullable; when it is null the chosen texture folder is only logged and never
 * stored.
 */
class JNIRenderer(
    val mainActivityViewModel: MainActivityViewModel?
) : GLSurfaceView.Renderer {

    /**
     * Kept in the companion so the flags belong to the process, not to one renderer. A new
     * JNIRenderer created after an activity rebuild still sees an engine started earlier, and the
     * flags reset only when the process ends, which triggerCleanRestart forces.
     */
    companion object {
        /**
         * Set from the return value of JNILib.start; while false, onDrawFrame and onSurfaceChanged
         * skip all native calls.
         */
        private var initialized = false
        /**
         * Set at the end of the first onSurfaceCreated, so any later call in the same process is
         * taken as a recreated context.
         */
        private var wasSurfaceCreated = false
        /**
         * Once true it stays true, so no further frames reach the engine while the restart posted
         * to the main thread is pending.
         */
        private var glContextLost = false
    }

    /**
     * Holds only the first size reported by onSurfaceChanged; runInit starts the engine with it,
     * and later sizes go to JNILib.resize instead.
     */
    private var mSavedSize: Pair<Int, Int>? = null

    /**
     * Relaunches the app from its launch activity and ends the current process, so the companion
     * flags and native state start over.
     */
    private fun triggerCleanRestart() {
        try {
            val context = JNIActivity.getContext()

            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            // makeRestartActivityTask builds an intent that clears the existing task and opens the
            // given component as its new root.
            val restartIntent = Intent.makeRestartActivityTask(intent?.component)

            // The start is requested before exitProcess, so the relaunch is issued while the
            // process is still alive.
            context.startActivity(restartIntent)

            // Завершаем текущий процесс
            exitProcess(0)
        } catch (e: Exception) {
            // Reached only if getting the context, building the intent or starting it throws; the
            // process then keeps running with glContextLost still set and no frames stepped.
            crashlyticsLog("Was not able to restart application: $e", "GL_RENDERER_TAG")
        }
    }

    /**
     * Runs on the GL thread every frame; the engine advances one step only after a successful
     * start and before any context loss.
     */
    override fun onDrawFrame(gl: GL10) {
        if (initialized && !glContextLost) {
            JNILib.step()
        }
    }

    /**
     * Called on the GL thread on every size change. Example: a first call with 1080x2340 followed
     * by one with 2340x1080 keeps 1080x2340 saved and, if the engine is running, resizes it to
     * 2340x1080.
     */
    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        if (null == mSavedSize) {
            mSavedSize = Pair(width, height)
        }
        // Before the engine starts there is nothing to resize; the saved size covers the first
        // start.
        if (!initialized) {
            return
        }
        JNILib.resize(width, height)
    }

    /**
     * Runs on the GL thread whenever a new EGL context is made, so the GL queries below see that
     * context.
     */
    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        if (wasSurfaceCreated) {
            crashlyticsLog("onSurfaceCreated was called again. Seems GL context was lost. App will be restarted", "GL_RENDERER_TAG")
            // Posted to the main looper so the restart runs on the main thread rather than inside
            // the GL thread's callback.
            Handler(Looper.getMainLooper()).post {
                triggerCleanRestart()
            }
            // Set after posting; it stops onDrawFrame from stepping the engine on the new context
            // until the process exits.
            glContextLost = true
            return
        }

        val extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS)

        crashlyticsLog("onSurfaceCreated with GL extensions: $extensions", "GL_RENDERER_TAG")
        // An error is recorded only when an extension string was returned and it contains none of
        // the four framebuffer-fetch or pixel-local-storage names; startup continues either way.
        if (extensions != null && !extensions.contains("GL_ARM_shader_framebuffer_fetch")
            && !extensions.contains("GL_EXT_shader_pixel_local_storage2")
            && !extensions.contains("GL_EXT_shader_pixel_local_storage")
            && !extensions.contains("GL_EXT_shader_framebuffer_fetch")
        ) {
            crashlyticsRecordNewException(Throwable("GL_EXTENSIONS is null or GL_ARM_shader_framebuffer_fetch or GL_EXT_shader_pixel_local_storage2 or GL_EXT_shader_pixel_local_storage or GL_EXT_shader_framebuffer_fetch not supported!").toString())
        }

        // A null extension string, or one without ASTC LDR support, selects etc2. Example: a
        // string listing GL_KHR_texture_compression_astc_ldr yields astc.
        val architectureFolder = if (extensions?.contains("GL_KHR_texture_compression_astc_ldr") == true) "astc" else "etc2"
        crashlyticsLog("Architecture Folder: $architectureFolder", "GL_RENDERER_TAG")
        mainActivityViewModel?.setCurrentArchitectureFolder(architectureFolder)
        // Set only after a full first pass, so the early return above never marks a surface as
        // created.
        wasSurfaceCreated = true
    }

    /**
     * Must run after onSurfaceChanged has saved a size; otherwise it records an error, the engine
     * is not started and initialized stays false, so rendering stays idle.
     */
    fun runInit(activity: JNIActivity) {
        if (mSavedSize != null) {
            initialise(activity, mSavedSize!!.first, mSavedSize!!.second)
        } else {
            crashlyticsRecordNewException("Error size GLSurface!")
        }
    }

    /**
     * The code treats -1 from Preferences.getInteger as a missing value. Each block of defaults is
     * guarded by its own marker key, and the marker is written last, so a block runs once per
     * install and again only if its marker is cleared.
     */
    private fun initialise(
        activity: JNIActivity,
        width: Int,
        height: Int
    ) {
        // Настройки по умолчанию
        if (Preferences.getInteger(
                activity,
                "IS_INIT_SETTING_CONTROL_updated"
            ) == -1
        ) {
            // Writes control and HUD defaults, replacing any values already stored under these
            // keys.
            Preferences.putInteger(activity, "car_control_new", 0)
            Preferences.putFloat(activity, "car_control_sensibility_new", 1f)
            Preferences.putInteger(activity, "hud_style", 1)
            Preferences.putInteger(activity, "hud_version", 1)
            Preferences.putInteger(activity, "chat_version", 1)
            Preferences.putInteger(activity, "keyboard_version", 3)
            Preferences.putFloat(activity, "camSensX_new", 1f)
            Preferences.putFloat(activity, "camSensY_new", 1f)
            Preferences.putFloat(activity, "aimCamSensX_new", 1f)
            Preferences.putFloat(activity, "aimCamSensY_new", 1f)
            Preferences.putInteger(activity, "look_back_new", 1)
            Preferences.putInteger(activity, "vibration", 1)

            // Убираем то что значение получено
            Preferences.putInteger(
                activity,
                "IS_INIT_SETTING_CONTROL_updated",
                1
            )
        }
        // A separate marker means graphics defaults are seeded independently of control and sound
        // settings.
        if (Preferences.getInteger(
                activity,
                "IS_INIT_SETTING_GRAPHIC_new"
            ) == -1
        ) {
            Preferences.putInteger(activity, "value_of_resolution_new", 100)
            Preferences.putInteger(activity, "effect_quality_new", 1)
            Preferences.putInteger(activity, "water_quality_new", 0)
            Preferences.putInteger(activity, "shadow_quality_new", 0)
            Preferences.putInteger(activity, "reflection_on_car_new", 0)
            Preferences.putInteger(activity, "distance_new", 1)
            Preferences.putInteger(activity, "vegetation", 0)
            val windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // Truncates the refresh rate, e.g. 59.94 Hz becomes 59 and 90.0 Hz becomes 90.
            Preferences.putInteger(
                activity,
                "fps_new",
                windowManager.defaultDisplay.refreshRate.toInt()
            )
            Preferences.putInteger(activity, "ssaa_new", 0)
            // Убираем то что значение получено
            Preferences.putInteger(
                activity,
                "IS_INIT_SETTING_GRAPHIC_new",
                1
            )
        }
        // Sound defaults; mute_micro gets 20 while the two volume keys get 100.
        if (Preferences.getInteger(
                activity,
                "INIT_SETTING_SOUND_WITH_NEW_PARAM"
            ) == -1
        ) {
            Preferences.putInteger(activity, "all_sound_new", 100)
            Preferences.putInteger(activity, "speaker_vol", 100)
            Preferences.putInteger(activity, "mute_micro", 20)
            Preferences.putInteger(activity, "show_speakers", 1)
            Preferences.putInteger(activity, "show_voice_chat", 1)
            Preferences.putInteger(activity, "always_on_voice_chat", 1)
            Preferences.putInteger(activity, "radio_without_censorship", 0)
            Preferences.putInteger(JNIActivity.getContext(), "block_audio_thread", 0)
            Preferences.putInteger(
                activity,
                "INIT_SETTING_SOUND_WITH_NEW_PARAM",
                1
            )
        }
        // Covers installs where the graphics marker is already set but vegetation was never
        // stored.
        var vegetation = Preferences.getInteger(activity, "vegetation")
        if (vegetation == -1) {
            Preferences.putInteger(activity, "vegetation", 0)
            vegetation = 0
        }
        val resolution = Preferences.getInteger(activity, "value_of_resolution_new")
        val effect = Preferences.getInteger(activity, "effect_quality_new")
        val water = Preferences.getInteger(activity, "water_quality_new")
        val shadow = Preferences.getInteger(activity, "shadow_quality_new")
        val reflection = Preferences.getInteger(activity, "reflection_on_car_new")
        val drawDistance = Preferences.getInteger(activity, "distance_new")
        val fsaa = Preferences.getInteger(activity, "ssaa_new")

        val fps = Preferences.getInteger(activity, "fps_new")
        // No default is seeded for maxFps in this method, so it is passed on exactly as read, with
        // no fallback check.
        val preciseFps = Preferences.getInteger(activity, "maxFps")

        val carControls = Preferences.getInteger(activity, "car_control_new")
        val carControlSensitivity = Preferences.getFloat(activity, "car_control_sensibility_new")
        val camSensX = Preferences.getFloat(activity, "camSensX_new")
        val camSensY = Preferences.getFloat(activity, "camSensY_new")
        val aimCamSensX = Preferences.getFloat(activity, "aimCamSensX_new")
        val aimCamSensY = Preferences.getFloat(activity, "aimCamSensY_new")
        val lookBehind = Preferences.getInteger(activity, "look_back_new")
        val vibration = Preferences.getInteger(activity, "vibration")

        val effectSoundVolume = Preferences.getInteger(activity, "all_sound_new")
        val speakerVolume = Preferences.getInteger(activity, "speaker_vol")
        val muteMicrophone = Preferences.getInteger(activity, "mute_micro")
        val showSpeaker = Preferences.getInteger(activity, "show_speakers")
        val showVoiceChat = Preferences.getInteger(activity, "show_voice_chat")
        val alwaysOnVoiceChat = Preferences.getInteger(activity, "always_on_voice_chat")
        // These two reads pass their own fallback of 0 instead of relying on the -1 check.
        val censoredRadio = Preferences.getInteger(activity, "radio_without_censorship", 0)
        val audioThread = Preferences.getInteger(JNIActivity.getContext(), "block_audio_thread", 0)

        // Same fallback pattern as vegetation: a missing hud_version is stored as 1 and used.
        var newHudValue = Preferences.getInteger(activity, "hud_version")
        if (newHudValue == -1) {
            Preferences.putInteger(activity, "hud_version", 1)
            newHudValue = 1
        }

        // Winter settings are never seeded here; the explicit fallbacks 1, 0 and 0 apply until
        // something else writes them.
        val snowIntensity = Preferences.getInteger(activity, "snow_intensity_new", 1)
        val winterSlips = Preferences.getInteger(activity, "winter_slip_new", 0)
        val isWinterEnabled = Preferences.getInteger(activity, "isWinterEnabled", 0)

        val language = Preferences.getString(activity, "uiLanguage", "ru")
        val region = Preferences.getString(activity, "region", "CIS")

        // When this flag is on, the three layout keys are overwritten on every start, so
        // keyboard_version becomes 2 even though the first-run default is 3.
        if (Preferences.getBoolean(activity, "regionSettingsVisibility")) {
            Preferences.putInteger(activity, "hud_style", 1)
            Preferences.putInteger(activity, "chat_version", 1)
            Preferences.putInteger(activity, "keyboard_version", 2)
        }

        // Read after the override above so the JSON reflects any values just forced.
        val hudStyle = Preferences.getInteger(activity, "hud_style", 1)
        val newChatValue = Preferences.getInteger(activity, "chat_version")
        val newKeyboardValue = Preferences.getInteger(activity, "keyboard_version")

        // Typed as Any so the catch branch can also supply a value; either way the result is
        // serialized through toString below.
        val jsonWithParameters: Any = try {
            JSONObject().apply {
                put("res", resolution)
                put("effect", effect)
                put("water", water)
                put("shad", shadow)
                put("refl", reflection)
                put("dd", drawDistance)
                put("vegetation", vegetation)

                put("ssaa", fsaa)
                put("fps", fps)
                put("maxFps", preciseFps)

                put("carcontrols", carControls)
                // Floats are widened to Double so JSONObject stores them as doubles; for example
                // 1f is written as 1.0.
                put("joysens", carControlSensitivity.toDouble())
                put("camSensX", camSensX.toDouble())
                put("camSensY", camSensY.toDouble())
                put("aimCamSensX", aimCamSensX.toDouble())
                put("aimCamSensY", aimCamSensY.toDouble())
                put("lookbehind", lookBehind)
                put("vibration", vibration)

                put("effvolume", effectSoundVolume)
                put("speakervol", speakerVolume)
                put("mutemicro", muteMicrophone)
                put("notOffMicro", alwaysOnVoiceChat)
                put("showspeakers", showSpeaker)
                put("showvoicechat", showVoiceChat)

                put("hudStyle", hudStyle)
                put("hudVersion", newHudValue)
                put("chatVersion", newChatValue)
                put("keyboardVersion", newKeyboardValue)

                put("censoredRadio", censoredRadio)
                put("enableAudioThread", audioThread)

                put("isWinterEnabled", isWinterEnabled)
                put("snowIntensity", snowIntensity)
                put("winterSlip", winterSlips)

                put("uiLanguage", language)
                put("region", region)

                // Endpoint, credential and link values are copied from Settings into the same
                // JSON, so the engine receives them alongside the user settings.
                put("apiUrl", Settings.CURRENT_API_URL)
                put("apiUserName", Settings.API_USERNAME)
                put("apiPassword", Settings.API_PASSWORD)
                put("apiBackupUrl", Settings.CURRENT_API_BACKUP_URL)
                put("apiBackupUserName", Settings.API_BACKUP_USERNAME)
                put("apiBackupPassword", Settings.API_BACKUP_PASSWORD)
                put("apiUserAgent", "MOl9ISIvsVFgqqVgDIBpVmf")

                put("telegramUrl", Settings.URL_TELEGRAM)
                put("telegramBotUrl", Settings.URL_TELEGRAM_BOT)
                put("vkUrl", Settings.URL_VK)
                put("discordUrl", Settings.URL_DISCORD)
                put("policyUrl", Settings.URL_POLICY)
                put("offerUrl", Settings.URL_OFFER)
                put("loggerFileEnabled", false)
                put("loggerConsoleEnabled", false)
            }
        } catch (throwable: Exception) {
            crashlyticsRecordNewException("jsonWithParameters error, e: $throwable")
        }
        // The engine receives settings and nick as UTF-8 byte arrays rather than Java strings.
        val parameters = jsonWithParameters.toString().toByteArray(StandardCharsets.UTF_8)
        val nick = activity.nick.toByteArray(StandardCharsets.UTF_8)
        val windowManager = JNIActivity.getContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager.defaultDisplay
        val metrics = DisplayMetrics()
        // Real metrics cover the whole display including system bar areas; only density values are
        // taken from them, while width and height come from the saved surface size.
        display.getRealMetrics(metrics)

        // The return value becomes the shared initialized flag; on false the renderer keeps
        // skipping step and resize. The literal 1419 and the two build codes are passed as given.
        initialized = JNILib.start(
            width,
            height,
            metrics.densityDpi,
            metrics.density,
            1419,
            nick,
            parameters,
            DistributionType.fromBuildConfig().code,
            BuildType.fromBuildConfig().code
        )
    }
}

package com.norvavex.bronline.game.core

import android.content.Intent
import android.opengl.GLSurfaceView
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.norvavex.bronline.game.core.preferences.Preferences
import com.norvavex.bronline.game.core.utils.crashlyticsLog
import com.norvavex.bronline.launcher.App
import com.norvavex.bronline.launcher.update.MarketAppUpdateHelper
import com.norvavex.bronline.launcher.viewmodel.MainActivityViewModel
import javax.microedition.khronos.opengles.GL10
import kotlinx.coroutines.launch

/**
 * The game screen: the engine draws into its GLSurfaceView through [JNIRenderer].
 */
class JNIActivity : FragmentActivity() {

    companion object {
        private lateinit var activity: JNIActivity

        /**
         * The running game activity, for the engine and the code it calls back.
         */
        @JvmStatic
        fun getContext(): JNIActivity = activity
    }

    val nick: String
        get() = Preferences.getString(this, "players_nick")

    var firebaseInstallationId: String? = null
        private set

    val renderer: JNIRenderer by lazy {
        JNIRenderer(ViewModelProvider(this)[MainActivityViewModel::class.java])
    }

    lateinit var marketAppUpdateHelper: MarketAppUpdateHelper
        private set

    private var isInitRequested = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = this

        setContentView(GLSurfaceView(this).apply {
            setEGLContextClientVersion(2)
            setRenderer(object : GLSurfaceView.Renderer by renderer {
                // runInit needs the size that the first onSurfaceChanged keeps.
                override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
                    renderer.onSurfaceChanged(gl, width, height)
                    if (!isInitRequested) {
                        isInitRequested = true
                        renderer.runInit(this@JNIActivity)
                    }
                }
            })
        })

        lifecycleScope.launch {
            firebaseInstallationId = (application as App).analyticsFirebaseIdsProvider.getInstallationIdAsync()
        }

        marketAppUpdateHelper = MarketAppUpdateHelper(
            this,
            registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {}
        )
        marketAppUpdateHelper.checkForUpdate(
            callbacks = MarketAppUpdateHelper.Callbacks(
                onError = { crashlyticsLog("Market update check failed: $it") }
            )
        )
    }

    /**
     * RuStore's pay sheet returns to the game through a new intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        (application as App).rustoreBillingClientWrapper.onNewIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        marketAppUpdateHelper.resumeUpdateIfNeeded()
    }

    override fun onDestroy() {
        marketAppUpdateHelper.release()
        super.onDestroy()
    }
}

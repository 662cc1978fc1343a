/*
 * Wraps the Play Core in-app update API to check for, start and resume immediate updates.
 * checkForUpdate saves the callbacks and keeps pendingUpdateInfo only when shouldStartUpdate
 * passes, then may start the flow at once; startUpdate falls back to that saved info.
 * resumeUpdateIfNeeded queries again and restarts a flow already underway, reporting through the
 * callbacks saved by the last checkForUpdate, which are no-ops before the first call. The
 * installed version code is read from PackageManager and compared with the version the store
 * offers.
 */
package com.norvavex.bronline.launcher.update

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability

/**
 * The result of the update flow arrives at updateResultLauncher, which the caller registers;
 * Callbacks only carry check outcomes and errors.
 */
class MarketAppUpdateHelper(
    private val activity: Activity,
    private val updateResultLauncher: ActivityResultLauncher<IntentSenderRequest>
) {

    data class Callbacks(
        val onUpdateAvailable: (AppUpdateInfo) -> Unit = {},
        val onNoUpdate: () -> Unit = {},
        val onError: (Throwable) -> Unit = {}
    )

    private val appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(activity.applicationContext)
    /**
     * Each checkForUpdate call replaces this, so later startUpdate and resumeUpdateIfNeeded calls
     * report to the most recent set.
     */
    private var callbacks: Callbacks = Callbacks()
    private var pendingUpdateInfo: AppUpdateInfo? = null

    fun checkForUpdate(autoStart: Boolean = true, callbacks: Callbacks = Callbacks()) {
        this.callbacks = callbacks
        appUpdateManager.appUpdateInfo
            .addOnSuccessListener { info ->
                pendingUpdateInfo = info.takeIf(::shouldStartUpdate)
                if (pendingUpdateInfo != null) {
                    callbacks.onUpdateAvailable(info)
                    if (autoStart) {
                        startUpdate(info)
                    }
                } else {
                    callbacks.onNoUpdate()
                }
            }
            .addOnFailureListener { throwable ->
                callbacks.onError(throwable)
            }
    }

    fun startUpdate(info: AppUpdateInfo? = pendingUpdateInfo) {
        val targetInfo = info ?: return
        // Checked again because callers may pass info that never went through shouldStartUpdate.
        if (!targetInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) return

        val options = AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build()
        // A throw from starting the flow goes to onError instead of escaping to the caller.
        runCatching {
            appUpdateManager.startUpdateFlowForResult(
                targetInfo,
                updateResultLauncher,
                options
            )
        }.onFailure { throwable ->
            callbacks.onError(throwable)
        }
    }

    fun resumeUpdateIfNeeded() {
        appUpdateManager.appUpdateInfo
            .addOnSuccessListener { info ->
                pendingUpdateInfo = info.takeIf(::shouldStartUpdate)
                // Only a developer-triggered update already in progress is restarted; every other
                // state, UPDATE_AVAILABLE included, reports onNoUpdate.
                if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    startUpdate(info)
                } else {
                    callbacks.onNoUpdate()
                }
            }
            .addOnFailureListener { throwable ->
                callbacks.onError(throwable)
            }
    }

    fun release() {
        // Callbacks are kept, so a later resumeUpdateIfNeeded still reports to them.
        pendingUpdateInfo = null
    }

    private fun shouldStartUpdate(info: AppUpdateInfo): Boolean {
        return info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
            info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE) &&
            isNewerVersionAvailable(info.availableVersionCode())
    }

    private fun isNewerVersionAvailable(availableVersionCode: Int?): Boolean {
        // A missing store version counts as newer. The Int is widened to Long for the comparison,
        // so 1420 against an installed 1419 gives true, and 1419 gives false.
        return availableVersionCode == null || availableVersionCode > currentVersionCode()
    }

    private fun currentVersionCode(): Long {
        return runCatching {
            val packageName = activity.packageName
            val packageManager = activity.packageManager
            val packageInfo =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    packageManager.getPackageInfo(
                        packageName,
                        PackageManager.PackageInfoFlags.of(0)
                    )
                } else {
                    @Suppress("DEPRECATION")
                    packageManager.getPackageInfo(packageName, 0)
                }

            // From API 28 the long version code also holds the major version bits; earlier
            // releases offer only the int versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
        // Fixed fallback version code when the package info cannot be read
        }.getOrDefault(1419L)
    }
}

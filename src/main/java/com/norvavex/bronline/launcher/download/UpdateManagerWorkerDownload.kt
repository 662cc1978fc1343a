/*
 * Runs the resource download for a WorkManager job. It reads tuning options from the worker's
 * input data, puts the worker in the foreground, and starts two UI-updating coroutines. Alongside
 * them, a plain thread makes the blocking native download call. The calling coroutine waits on
 * that thread, posts a completion notification on success, stops the UI jobs and turns the native
 * result into a worker Result.
 */
package com.norvavex.bronline.launcher.download

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.ListenableWorker.Result
import com.norvavex.bronline.game.core.JNILib
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

suspend fun UpdateManagerWorker.runUpdateDownload(): Result = coroutineScope {
    suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation { }

        // This value is stored on the worker before the UI jobs are launched, and it is 0 when the
        // input lacks it.
        totalUpdateSizeBytes = inputData.getLong("totalUpdateSizeBytes", 0L)

        setForegroundAsync(
            createForegroundInfo(
                progress = 0f,
                text = textPush,
                title = titleForeground,
            )
        )

        // Both jobs are children of the coroutineScope above, which does not return until its
        // children finish, so they must be cancelled once the download ends.
        val uiJob = launch { updateUiJob() }
        val uiTitleJob = launch { updateUiTitleJob() }

        val isEnabledRecovery = inputData.getBoolean("isEnabledRecovery", false)
        val maxSpeed = inputData.getInt("downloadSpeedLimit", 524288)
        val isEnabledCheckResource = inputData.getBoolean("isEnabledCheckResources", false)
        val forceCheckResources = inputData.getBoolean("forceCheckResources", false)
        val downloadTimeout = inputData.getInt("downloadTimeout", 1200000)
        val connectionTimeout = inputData.getInt("connectionTimeout", 15000)
        val isEnabledSendingOfCDNMetric= inputData.getBoolean("isEnabledSendingOfCDNMetric", false)

        var isSuccess = false

        // The blocking native call runs on its own thread; isSuccess is written there and read on
        // this side after join.
        val downloadThread = Thread {
            try {
                isSuccess = JNILib.tryDownloadResources(
                    isEnabledRecovery,
                    maxSpeed,
                    isEnabledCheckResource,
                    downloadTimeout,
                    connectionTimeout,
                    isEnabledSendingOfCDNMetric,
                    forceCheckResources
                )
            } catch (t: Throwable) {
                // A failed native call leaves isSuccess false, so the continuation is resumed
                // once below, with failure.
            }
        }.apply { start() }

        // Wait for the download for at most three hours
        downloadThread.join(10800000L)

        // The finish notification needs both a successful download and a granted
        // POST_NOTIFICATIONS permission; otherwise only the Result tells the outcome.
        if (isSuccess && ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            NotificationManagerCompat.from(context).notify(
                89377,
                createDownloadFinishedNotification().build()
            )
        }

        uiJob.cancel()
        uiTitleJob.cancel()

        // If the wait ran out before the native call set isSuccess, the flag is still false and
        // the job reports failure.
        if (isSuccess) {
            cont.resume(Result.success())
        } else {
            cont.resume(Result.failure())
        }
    }
}

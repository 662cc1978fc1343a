/*
 * Runs UpdateManagerWorker through WorkManager. It checks the download call the worker logs under
 * the Engine tag and the completion notification, which is posted only while POST_NOTIFICATIONS is
 * granted.
 */
package com.norvavex.bronline

import android.Manifest
import android.app.NotificationManager
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.norvavex.bronline.launcher.download.UpdateManagerWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateManagerWorkerTest {

    private val manager get() = app.getSystemService(NotificationManager::class.java)!!
    private val notifications get() = shadowOf(manager)

    private fun download(): WorkInfo.State {
        // These inputs become the download parameters checked in the logged call.
        val input = workDataOf("downloadSpeedLimit" to 1000, "downloadTimeout" to 5000, "isEnabledRecovery" to true)
        val request = OneTimeWorkRequestBuilder<UpdateManagerWorker>().setInputData(input).build()
        val workManager = WorkManager.getInstance(app)
        workManager.enqueue(request)
        var info: WorkInfo? = null
        // Polls the work info until it reaches a finished state; get() blocks on the returned
        // future.
        waitUntil { info = workManager.getWorkInfoById(request.id).get(); info?.state?.isFinished == true }
        return info!!.state
    }

    @Test
    fun downloadReachesTheEngineAndNotifiesOnlyWithPermission() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(WorkInfo.State.SUCCEEDED, download())
        // recovery=1 comes from true, maxSpeed from 1000 and downloadTimeout from 5000. The
        // connection timeout and zero flags are not in the input.
        assertEquals(
            "tryDownloadResources recovery=1 maxSpeed=1000 checkResources=0 downloadTimeout=5000 connectionTimeout=15000 cdnMetric=0 forceCheck=0",
            logs("Engine").last()
        )
        // The completion notification uses id 89377, and its title is read from the notification
        // extras.
        assertEquals(app.getString(R.string.update_finished_title), notifications.getNotification(89377).extras.getString("android.title"))

        // Clearing the notifications first means the null check below sees only the second run.
        manager.cancelAll()
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(WorkInfo.State.SUCCEEDED, download())
        // Without the permission the work still succeeds, and only the notification is skipped.
        assertNull(notifications.getNotification(89377))
    }
}

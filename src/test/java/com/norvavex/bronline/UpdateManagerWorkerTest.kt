package com.norvavex.bronline

import android.Manifest
import android.app.NotificationManager
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.norvavex.bronline.launcher.download.UpdateManagerWorker
import kotlinx.coroutines.runBlocking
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

    private fun download(): ListenableWorker.Result {
        val input = workDataOf("downloadSpeedLimit" to 1000, "downloadTimeout" to 5000, "isEnabledRecovery" to true)
        val worker = TestListenableWorkerBuilder<UpdateManagerWorker>(app).setInputData(input).build()
        return runBlocking { worker.doWork() }
    }

    @Test
    fun downloadReachesTheEngineAndNotifiesOnlyWithPermission() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(ListenableWorker.Result.success(), download())
        assertEquals(
            "tryDownloadResources recovery=1 maxSpeed=1000 checkResources=0 downloadTimeout=5000 connectionTimeout=15000 cdnMetric=0 forceCheck=0",
            logs("Engine").last()
        )
        assertEquals(app.getString(R.string.update_finished_title), notifications.getNotification(89377).extras.getString("android.title"))

        manager.cancelAll()
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(ListenableWorker.Result.success(), download())
        assertNull(notifications.getNotification(89377))
    }
}

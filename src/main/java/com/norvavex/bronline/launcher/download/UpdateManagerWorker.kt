package com.norvavex.bronline.launcher.download

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.norvavex.bronline.R
import kotlinx.coroutines.delay

/**
 * Downloads the game's resources through the engine, as a foreground job with a progress
 * notification.
 */
class UpdateManagerWorker(
    val context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    private companion object {
        const val CHANNEL_ID = "update_manager"
        const val FOREGROUND_NOTIFICATION_ID = 89376
        const val UI_REFRESH_MS = 1000L
    }

    var totalUpdateSizeBytes = 0L

    val textPush: String = context.getString(R.string.update_text)

    private val title: String = context.getString(R.string.update_title)

    var titleForeground: String = title

    init {
        NotificationManagerCompat.from(context).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(context.getString(R.string.update_channel_name))
                .build()
        )
    }

    override suspend fun doWork(): Result = runUpdateDownload()

    /**
     * A progress of 0 shows the bar as indeterminate.
     */
    fun createForegroundInfo(progress: Float, text: String, title: String): ForegroundInfo {
        val notification = notificationBuilder(title, text)
            .setProgress(100, (progress * 100).toInt(), progress == 0f)
            .setOngoing(true)
            .build()
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(FOREGROUND_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(FOREGROUND_NOTIFICATION_ID, notification)
        }
    }

    /**
     * Refreshes the foreground notification, with the download's size once known, until cancelled.
     */
    suspend fun updateUiJob() {
        while (true) {
            delay(UI_REFRESH_MS)
            val text = if (totalUpdateSizeBytes > 0) "$textPush (${totalUpdateSizeBytes / (1024 * 1024)} MB)" else textPush
            setForeground(createForegroundInfo(0f, text, titleForeground))
        }
    }

    /**
     * Animates the dots after the notification's title until cancelled.
     */
    suspend fun updateUiTitleJob() {
        var dots = 0
        while (true) {
            delay(UI_REFRESH_MS)
            dots = (dots + 1) % 4
            titleForeground = title + ".".repeat(dots)
        }
    }

    fun createDownloadFinishedNotification(): NotificationCompat.Builder =
        notificationBuilder(
            context.getString(R.string.update_finished_title),
            context.getString(R.string.update_finished_text)
        ).setAutoCancel(true)

    private fun notificationBuilder(title: String, text: String): NotificationCompat.Builder =
        NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(title)
            .setContentText(text)
}

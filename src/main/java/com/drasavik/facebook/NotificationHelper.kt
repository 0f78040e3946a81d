/*
 * Posts notifications for OkDownload tasks. Completion and error notifications come from
 * buildNotification, which adds a video thumbnail and a tap action that opens the player. Progress
 * notifications are built inline with sizes and speed. Each show method creates its channel on
 * Android O and later just before notifying. Android keeps the settings of a channel that already
 * exists, so a channel's behaviour is fixed by whichever call creates it first.
 */
package com.drasavik.facebook

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.media.ThumbnailUtils
import android.os.Build
import android.provider.MediaStore
import androidx.core.app.NotificationCompat

import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.SpeedCalculator
import com.liulishuo.okdownload.StatusUtil
import com.liulishuo.okdownload.core.Util
import com.galrolio.lib_power_video_playuer.PowerVideoPlayerActivity
import com.drasavik.facebook.ui.home.HomeActivity
import com.drasavik.fb.hd.nologin.R

/**
 * Completed and error notifications use the default channel; progress uses a low-importance silent
 * channel. All three use task.id as the ID, so a later notification replaces the earlier one for
 * the same task.
 */
object NotificationHelper {

    /**
     * Each ID is also passed as the channel's user-visible name when the channel is created.
     */
    private const val DOWNLOAD_CHANNEL_ID = "FB-Video-Downloader"
    private const val SILENT_CHANNEL_ID = "FB-Video-Downloader-Silent"

    private fun buildNotification(
        context: Context,
        task: DownloadTask,
        title: String
    ): NotificationCompat.Builder {
        // Requires a task whose file is set; the !! throws for a task without one.
        val intent = PowerVideoPlayerActivity.createIntent(context, task.file!!.absolutePath)
        //Create the intent that'll fire when the user taps the notification//
        val mainIntent = Intent(context, HomeActivity::class.java)
        // HomeActivity sits under the player in the back stack, so back from the player lands on
        // Home. The task id as request code keeps each task's intent apart from the others'.
        val pendingIntent = TaskStackBuilder.create(context)
            .addNextIntent(mainIntent)
            .addNextIntentWithParentStack(intent)
            .getPendingIntent(task.id, PendingIntent.FLAG_ONE_SHOT)
        // Decoded from the downloaded file on the calling thread; if the file can't be decoded
        // this is null and the notification has no large icon.
        val thumb =
            ThumbnailUtils.createVideoThumbnail(task.file!!.absolutePath, MediaStore.Images.Thumbnails.MINI_KIND)
        return NotificationCompat.Builder(context, DOWNLOAD_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_download_completed)
            .setContentTitle(title)
            .setContentText(task.filename)
            .setAutoCancel(true)
            .setOngoing(false)
            .setLargeIcon(thumb)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)

    }

    private fun createDownloadChannel(): NotificationChannel {
        return NotificationChannel(
            DOWNLOAD_CHANNEL_ID,
            DOWNLOAD_CHANNEL_ID,
            NotificationManager.IMPORTANCE_DEFAULT
        )
    }

    private fun createSilentChannel(): NotificationChannel {
        val channel = NotificationChannel(
            SILENT_CHANNEL_ID,
            SILENT_CHANNEL_ID,
            NotificationManager.IMPORTANCE_LOW
        )
        channel.enableVibration(false)
        // Low importance, with no sound and no vibration, keeps frequent progress updates quiet.
        channel.setSound(null, null)
        return channel
    }

    fun showCompleted(
        context: Context, task: DownloadTask
    ) {
        val title = context.getString(R.string.download_is_completed)
        val notification = buildNotification(context, task, title)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(createDownloadChannel())
        }
        manager.notify(task.id, notification.build())
    }

    fun showError(
        context: Context,
        task: DownloadTask
    ) {
        val title = context.getString(R.string.error)
        val notification = buildNotification(context, task, title)

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = createDownloadChannel()
            // Only takes effect if this call creates the download channel; a channel already
            // created by showCompleted keeps its vibration setting.
            channel.enableVibration(false)
            manager.createNotificationChannel(channel)
        }
        manager.notify(task.id, notification.build())
    }

    fun showProgress(
        context: Context,
        task: DownloadTask,
        currentOffset: Long,
        taskSpeed: SpeedCalculator
    ) {
        // Requires breakpoint info, so progress is shown only once the task knows its total
        // length.
        val totalLength = task.info!!.totalLength
        val total = Util.humanReadableBytes(totalLength, true)
        val progress = Util.humanReadableBytes(currentOffset, true)
        // With si set to true, units step by 1000; for example, 1,500,000 of 3,000,000 bytes reads
        // as 1.5 MB/3.0 MB, and the speed text follows in parentheses.
        val progressStr = "$progress/$total"
        val speedString = "${progressStr}(${taskSpeed.speed()})"

        val status = StatusUtil.getStatus(task)
        // The notification can be swiped away unless the task is RUNNING.
        val isOngoing = status == StatusUtil.Status.RUNNING

        val notification = NotificationCompat.Builder(context, SILENT_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_download_progress)
            .setContentTitle(task.filename)
            .setContentText(task.filename)
            .setSubText(speedString)
            .setAutoCancel(false)
            .setOngoing(isOngoing)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setSound(null)
            .setVibrate(longArrayOf())
            .setProgress(totalLength.toInt(), currentOffset.toInt(), false)
        val notificationIntent = Intent(context, HomeActivity::class.java)
        notification.setContentIntent(
            PendingIntent.getActivity(
                context, -1, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        )
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(createSilentChannel())
        }
        manager.notify(task.id, notification.build())
    }
}

/*
 * Keeps the app in the foreground while a video records, with an ongoing notification in its own
 * channel, both in the chosen language. UsbProbeController starts it before a recording and stops
 * it when the recording ends.
 */
package com.jaltetra.app.media

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.jaltetra.app.localization.AppLanguage

/**
 * Creates its channel and notification and enters the foreground on every start command, so a
 * repeated start while running posts the same notification again under the same id. It cannot be
 * bound and is not recreated after the system kills it.
 */
class RecordingForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = checkNotNull(getSystemService(NotificationManager::class.java))
        // Low importance keeps the ongoing notification silent. Creating a channel id that already
        // exists only updates its name and description.
        val channel = NotificationChannel(
            CHANNEL_ID,
            AppLanguage.translate(this, "录像状态"),
            NotificationManager.IMPORTANCE_LOW,
        )
        channel.description = AppLanguage.translate(this, "显示 USB 摄像头录像的运行状态")
        manager.createNotificationChannel(channel)
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.presence_video_online)
            .setContentTitle(AppLanguage.translate(this, "FRIENDKAM 正在录像"))
            .setContentText(AppLanguage.translate(this, "USB 摄像头保持连接中"))
            .setOngoing(true)
            .build()
        // From API 30 the service declares itself a camera foreground service; earlier versions
        // use the untyped call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL_ID = "recording"
        private const val NOTIFICATION_ID = 1

        /**
         * startForegroundService obliges the service to call startForeground soon afterwards,
         * which onStartCommand does on every start.
         */
        fun start(context: Context) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, RecordingForegroundService::class.java),
            )
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, RecordingForegroundService::class.java))
        }
    }
}

package com.eldeza.app.ui.screens

import android.app.Notification
import android.app.NotificationChannel
import android.content.Context
import com.eldeza.app.data.download.DownloadService

/**
 * Thin wrappers over platform constructors and Service calls that exist only on newer API levels;
 * callers must check the SDK level first.
 */
object NewerApiCalls {
    @JvmStatic
    fun notificationChannel(id: String, name: CharSequence, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

    @JvmStatic
    fun notificationBuilder(context: Context, channelId: String): Notification.Builder {
        return Notification.Builder(context, channelId)
    }

    @JvmStatic
    fun m() {
    }

    @JvmStatic
    fun `m$1`() {
    }

    @JvmStatic
    fun startForeground(service: DownloadService, id: Int, notification: Notification, type: Int) {
        service.startForeground(id, notification, type)
    }

    @JvmStatic
    fun stopForeground(service: DownloadService, flags: Int) {
        service.stopForeground(flags)
    }
}

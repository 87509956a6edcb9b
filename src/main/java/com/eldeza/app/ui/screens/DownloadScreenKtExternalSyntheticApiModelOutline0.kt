package com.eldeza.app.ui.screens

import android.app.Notification
import android.app.NotificationChannel
import android.content.Context
import com.eldeza.app.data.download.DownloadService

/**
 * Thin wrappers over platform constructors and Service calls that exist only on newer API levels;
 * callers must check the SDK level first.
 */
object DownloadScreenKtExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun m(str: String, charSequence: CharSequence, i: Int): NotificationChannel {
        return NotificationChannel(str, charSequence, i)
    }

    @JvmStatic
    fun m(context: Context, str: String): Notification.Builder {
        return Notification.Builder(context, str)
    }

    @JvmStatic
    fun m() {
    }

    @JvmStatic
    fun `m$1`() {
    }

    @JvmStatic
    fun m(downloadService: DownloadService, i: Int, notification: Notification, i2: Int) {
        downloadService.startForeground(i, notification, i2)
    }

    @JvmStatic
    fun m(downloadService: DownloadService, i: Int) {
        downloadService.stopForeground(i)
    }
}

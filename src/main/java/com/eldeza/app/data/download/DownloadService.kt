/*
 * Keeps the process in the foreground while the active DownloadManager has any task with status 0
 * or 1, and shows a running count with an optional speed. onStartCommand creates the channel,
 * posts the first notification, takes a timed wake lock if keep-when-locked is set, and then
 * starts one collector. That collector redraws the notification on every task or stats change and
 * calls stop once no task has status 0 or 1. onDestroy releases the wake lock and cancels the
 * collector.
 */
package com.eldeza.app.data.download

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.PowerManager
import com.eldeza.app.R
import com.eldeza.app.ui.screens.NewerApiCalls
import com.eldeza.app.ui.screens.formatSpeed
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Holds a foreground notification while downloads run (with the speed when the setting asks for
 * it) and a wake lock when downloads keep running while locked; stops with the last task.
 */
class DownloadService : Service() {
    /**
     * The collector runs on the main thread and is cancelled in onDestroy, so it cannot outlive
     * the service.
     */
    private val scope = MainScope()
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Later start commands return early. Without this, each one would start another collector, and
     * a second wake lock would overwrite the first one's field without releasing it.
     */
    private var started = false

    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // With no active manager there is nothing to watch, so the service stops straight away.
        val manager = DownloadManager.active ?: return stop()
        if (started) return START_NOT_STICKY
        started = true
        val notifications = getSystemService(NotificationManager::class.java)!!
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notifications.createNotificationChannel(NewerApiCalls.notificationChannel(CHANNEL, "下载", NotificationManager.IMPORTANCE_LOW))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            NewerApiCalls.startForeground(this, ID, notification("准备下载"), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else startForeground(ID, notification("准备下载"))
        if (manager.keepWhenLocked()) {
            // A partial wake lock keeps the CPU running with the screen off. Its timeout is 6 ×
            // 3,600,000 ms, which is six hours, so it lapses by itself even if onDestroy never
            // runs.
            wakeLock = getSystemService(PowerManager::class.java)!!.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "eldeza:download").apply { acquire(6 * 3600_000L) }
        }
        scope.launch {
            // combine emits whenever either flow emits. It pairs "some task has status 0 or 1"
            // with the latest stats.
            combine(manager.tasks, manager.stats) { tasks, stats -> tasks.any { it.status == 0 || it.status == 1 } to stats }.collect { (running, stats) ->
                if (!running) {
                    stop()
                } else {
                    // The speed is summed over the stats entries. For example, entries at 100 and
                    // 250 give formatSpeed(350). The count shown is stats.size, not the number of
                    // tasks.
                    val speed = if (manager.showSpeed()) " · " + formatSpeed(stats.values.sumOf { it.speed }) else ""
                    notifications.notify(ID, notification("${stats.size} 个任务下载中$speed"))
                }
            }
        }
        return START_NOT_STICKY
    }

    private fun notification(text: String): Notification =
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) NewerApiCalls.notificationBuilder(this, CHANNEL) else Notification.Builder(this))
            .setSmallIcon(R.drawable.icon).setContentTitle("云X 下载").setContentText(text).setOngoing(true).build()

    private fun stop(): Int {
        // Removing the notification before stopSelf keeps a finished download from leaving a stale
        // ongoing notification.
        NewerApiCalls.stopForeground(this, STOP_FOREGROUND_REMOVE)
        stopSelf()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // The lock is released only while it is held, because a lapsed timed lock throws on
        // release.
        wakeLock?.takeIf { it.isHeld }?.release()
        scope.cancel()
        super.onDestroy()
    }

    private companion object {
        const val CHANNEL = "downloads"
        /**
         * startForeground and every notify call share this id, so each update replaces the
         * foreground notification instead of adding a new one.
         */
        const val ID = 1001
    }
}

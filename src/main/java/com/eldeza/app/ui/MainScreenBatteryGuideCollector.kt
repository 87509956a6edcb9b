/*
 * Watches the download-task list until any task has status 0 or 1, marks the check as done, and
 * raises the battery guide only if keep-downloading-when-locked is on and the app is not exempt
 * from battery optimizations.
 */
package com.eldeza.app.ui

import android.content.Context
import android.os.PowerManager

import androidx.compose.runtime.MutableState

import com.eldeza.app.data.db.DownloadTaskEntity
import com.eldeza.app.data.prefs.SettingsRepository

import kotlinx.coroutines.flow.FlowCollector

internal class MainScreenBatteryGuideCollector(
    private val context: Context,
    private val settings: SettingsRepository,
    private val batteryGuideShown: MutableState<Boolean>,
    private val showBatteryGuide: MutableState<Boolean>
) : FlowCollector<List<DownloadTaskEntity>> {
    override suspend fun emit(value: List<DownloadTaskEntity>) {
        if (batteryGuideShown.value) return
        val running =
            value.any { it.status == 1 || it.status == 0 }
        if (!running) return
        // Set before the power check, so every later emission returns early even when no guide is
        // shown.
        batteryGuideShown.value = true
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // A missing PowerManager counts as not exempt, since null is not true.
        if (settings.keepDownloadWhenLocked && pm?.isIgnoringBatteryOptimizations(context.packageName) != true) {
            showBatteryGuide.value = true
        }
    }
}

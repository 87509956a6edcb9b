/*
 * Queues the update asset from its direct URL under its own name, then switches to the Download
 * tab.
 */
package com.eldeza.app.ui

import androidx.compose.runtime.MutableState

import com.eldeza.app.data.download.DownloadManager
import com.eldeza.app.data.update.UpdateChecker
import com.eldeza.app.ui.navigation.MainTab

internal suspend fun MainScreenDownloadApk(
    downloadManager: DownloadManager,
    apk: UpdateChecker.Asset,
    currentTab: MutableState<MainTab>
) {
    downloadManager.enqueue(apk.downloadUrl, apk.name)
    // Runs only after enqueue returns, so a throwing enqueue leaves the tab unchanged.
    currentTab.value = MainTab.Download
}

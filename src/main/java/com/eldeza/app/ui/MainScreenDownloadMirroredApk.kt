/*
 * Like the direct download, but the asset URL first passes through UpdateChecker.mirrorUrl before
 * being queued.
 */
package com.eldeza.app.ui

import androidx.compose.runtime.MutableState

import com.eldeza.app.data.download.DownloadManager
import com.eldeza.app.data.update.UpdateChecker
import com.eldeza.app.ui.navigation.MainTab

internal suspend fun MainScreenDownloadMirroredApk(
    downloadManager: DownloadManager,
    apk: UpdateChecker.Asset,
    currentTab: MutableState<MainTab>
) {
    // Only the URL is mirrored; the file name still comes from apk.name.
    downloadManager.enqueue(UpdateChecker.mirrorUrl(apk.downloadUrl), apk.name)
    currentTab.value = MainTab.Download
}

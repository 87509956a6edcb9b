/*
 * Renders the task card's overflow menu as a column of three text buttons: copy the task URL,
 * redownload, and remove. Every click first writes false into the shared showMenu state through
 * setMenuShown and then runs its action. The caller owns that state and both callbacks.
 */
package com.eldeza.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import com.eldeza.app.data.db.DownloadTaskEntity
import com.eldeza.app.ui.SnackbarController

/**
 * 卡片溢出菜单内容：复制直链、重新下载、移除；每个操作都会先收起菜单。
 */
internal class DownloadTaskCardActions(
    private val context: Context,
    private val task: DownloadTaskEntity,
    private val onRedownload: () -> Unit,
    private val onRemove: () -> Unit,
    private val showMenu: MutableState<Boolean>,
) {
    /**
     * This is the composable entry point, so the caller invokes the instance like a function
     * inside its menu. It uses the context, task and showMenu captured at construction.
     */
    @Composable
    operator fun invoke() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Copies task.url, not the file name, then confirms with a snackbar.
            TextButton(
                onClick = {
                    setMenuShown(showMenu, false)
                    copyToClipboard(context, task.url)
                    SnackbarController.show("直链已复制")
                },
                content = DownloadMenuLabels.copyLink,
            )
            // The menu is hidden before onRedownload runs, so the callback starts with showMenu
            // already set to false.
            TextButton(
                onClick = {
                    setMenuShown(showMenu, false)
                    onRedownload()
                },
                content = DownloadMenuLabels.redownload,
            )
            // Removal follows the same order: the menu closes first, then onRemove runs.
            TextButton(
                onClick = {
                    setMenuShown(showMenu, false)
                    onRemove()
                },
                content = DownloadMenuLabels.remove,
            )
        }
    }
}

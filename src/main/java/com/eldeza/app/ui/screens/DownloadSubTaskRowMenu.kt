/*
 * Builds a column of three menu buttons for one download task: copy the task URL to the clipboard,
 * redownload, or remove. Each button first sets the shared showMenu state to false, so the menu
 * closes before its action runs. It then calls the matching action or callback.
 */
package com.eldeza.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.eldeza.app.data.db.DownloadTaskEntity
import com.eldeza.app.ui.SnackbarController

internal class DownloadSubTaskRowMenu(
    private val context: Context,
    private val task: DownloadTaskEntity,
    private val onRedownload: () -> Unit,
    private val onRemove: () -> Unit,
    private val showMenu: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column{
            // Copies task.url through copyToClipboard and then confirms it to the user with a
            // snackbar shown through SnackbarController.
            TextButton(onClick =
                {
                    showMenu.value = false
                    copyToClipboard(context, task.url)
                    SnackbarController.show("直链已复制")
                }, content = DownloadMenuLabels.copyLink)
            TextButton(onClick =
                {
                    showMenu.value = false
                    onRedownload()
                }, content = DownloadMenuLabels.redownload)
            TextButton(onClick =
                {
                    showMenu.value = false
                    onRemove()
                }, content = DownloadMenuLabels.remove)
        }
    }
}

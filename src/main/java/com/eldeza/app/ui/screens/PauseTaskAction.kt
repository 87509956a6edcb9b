/*
 * Calls viewModel.pause with the id of the task captured at construction, each time it is invoked.
 */
package com.eldeza.app.ui.screens

import com.eldeza.app.data.db.DownloadTaskEntity
import com.eldeza.app.ui.viewmodel.DownloadViewModel

internal class PauseTaskAction(private val viewModel: DownloadViewModel, private val task: DownloadTaskEntity) : () -> Unit {
    override fun invoke() {
        viewModel.pause(task.id)
    }
}

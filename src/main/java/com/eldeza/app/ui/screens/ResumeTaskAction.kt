/*
 * Calls viewModel.resume with the captured task's id; the task is fixed at construction and never
 * changes.
 */
package com.eldeza.app.ui.screens

import com.eldeza.app.data.db.DownloadTaskEntity
import com.eldeza.app.ui.viewmodel.DownloadViewModel

internal class ResumeTaskAction(private val viewModel: DownloadViewModel, private val task: DownloadTaskEntity) : () -> Unit {
    override fun invoke() {
        viewModel.resume(task.id)
    }
}

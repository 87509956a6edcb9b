/*
 * Passes the whole captured task, not only its id, to viewModel.redownload on every call.
 */
package com.eldeza.app.ui.screens

import com.eldeza.app.data.db.DownloadTaskEntity
import com.eldeza.app.ui.viewmodel.DownloadViewModel

internal class RedownloadTaskAction(private val viewModel: DownloadViewModel, private val task: DownloadTaskEntity) : () -> Unit {
    override fun invoke() {
        viewModel.redownload(task)
    }
}

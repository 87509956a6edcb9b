/*
 * Writes the captured task into the shared pendingDelete state, so every reader of that state sees
 * it.
 */
package com.eldeza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.eldeza.app.data.db.DownloadTaskEntity

internal class DeleteTaskAction(private val task: DownloadTaskEntity, private val pendingDelete: MutableState<DownloadTaskEntity?>) : () -> Unit {
    override fun invoke() {
        pendingDelete.value = task
    }
}

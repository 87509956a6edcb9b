/*
 * Shows the task's file name as the card's titleMedium heading.
 */
package com.eldeza.app.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import com.eldeza.app.data.db.DownloadTaskEntity

/** 任务卡片标题行：展示文件名（单行省略）。 */
internal class DownloadTaskCardFileName(private val task: DownloadTaskEntity) {
    @Composable
    operator fun invoke() {
        // maxLines = 1 with Ellipsis cuts a long name at its end with an ellipsis, so the header
        // always stays on one line.
        Text(
            text = task.fileName,
            style = MaterialTheme.typography.titleMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

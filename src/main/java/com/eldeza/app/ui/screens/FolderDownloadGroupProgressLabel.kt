/*
 * Renders a folder group's progress as a padded, semibold label whose text and color both switch
 * on done.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** 文件夹组进度标签：完成时显示“已完成”，否则显示百分比。 */
internal class FolderDownloadGroupProgressLabel(
    private val done: Boolean,
    private val fraction: Float,
) {
    @Composable
    operator fun invoke() {
        // The fraction is scaled and truncated, not rounded, so 0.456 shows 45% and 0.999 shows
        // 99%. When done is true it overrides fraction entirely.
        val s = if (done) "已完成" else "${(fraction * 100f).toInt()}%"
        Text(
            text = s,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
            color =
                if (done) {
                    // Finished groups use the secondary-container foreground color, and unfinished
                    // ones use the muted surface-variant color.
                    MaterialTheme.colorScheme.onSecondaryContainer
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
        )
    }
}

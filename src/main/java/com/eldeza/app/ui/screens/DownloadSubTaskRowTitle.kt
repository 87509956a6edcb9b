/*
 * Shows a download name as a single line in the titleMedium style, cutting longer text with an
 * ellipsis instead of wrapping it.
 */
package com.eldeza.app.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

internal class DownloadSubTaskRowTitle(
    private val displayName: String
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(displayName, style = MaterialTheme.typography.titleMedium, overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}

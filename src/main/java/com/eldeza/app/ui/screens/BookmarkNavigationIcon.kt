/*
 * Draws a back-arrow icon button that calls the stored onBack callback directly when clicked.
 */
package com.eldeza.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Suppress("unused")
internal class BookmarkNavigationIcon(
    private val onBack: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The auto-mirrored arrow flips in right-to-left layouts. No content description is given.
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
    }
}

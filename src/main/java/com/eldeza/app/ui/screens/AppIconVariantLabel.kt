/*
 * Renders a small caption for the app icon choice, reading the shared icon-variant state on each
 * composition so a change to that state updates the text.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AppIconVariantLabel(private val appIconVariant: MutableState<Int>) {
    @Composable
    operator fun invoke(scope: androidx.compose.animation.AnimatedVisibilityScope) {
        // Only the value 1 picks the first label; every other value, such as 0 or 2, falls back to
        // the second.
        val label = if (appIconVariant.value == 1) "新图标" else "经典图标"
        Text(
            text = label,
            modifier = Modifier.padding(top = 2.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

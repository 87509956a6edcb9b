/*
 * Renders the top app bar title from the selected main tab.
 */
package com.eldeza.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.font.FontWeight

import com.eldeza.app.ui.navigation.MainTab

internal class TopBarTitle(
    val currentTab: MutableState<MainTab>,
) {
    @Composable
    operator fun invoke() {
        // Reading through the delegate subscribes this Text to currentTab, so changing tabs
        // recomposes the title.
        val tab by currentTab
        Text(text = tab.title,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.headlineMedium)
    }
}

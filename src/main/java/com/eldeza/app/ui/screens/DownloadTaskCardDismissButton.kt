/*
 * Draws the menu's cancel button, whose only effect is setting the shared showMenu state to false.
 * It triggers no task action.
 */
package com.eldeza.app.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** TextButton：仅收起溢出菜单。 */
internal class DownloadTaskCardDismissButton(
    private val showMenu: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = { setMenuShown(showMenu, false) },
            content = DownloadMenuLabels.cancel,
        )
    }
}

/*
 * A text button that closes a menu by setting the shared showMenu state to false, labelled with
 * DownloadMenuLabels.cancel.
 */
package com.eldeza.app.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DownloadSubTaskRowDismissButton(
    private val showMenu: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(onClick =
            {
                showMenu.value = false
            }, content = DownloadMenuLabels.cancel)
    }
}

/*
 * Wraps the add action as a top-bar slot object. Invoking it in a RowScope draws an add icon
 * button whose click sets the shared showAddDialog flag to true. The scope argument is not used.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Suppress("unused")
internal class BookmarkAddAction(
    private val showAddDialog: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // This class only ever sets the flag to true and never back to false.
        IconButton(onClick = { showAddDialog.value = true }) { Icon(Icons.Default.Add, null) }
    }
}

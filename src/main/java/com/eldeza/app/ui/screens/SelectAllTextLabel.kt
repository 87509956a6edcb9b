/*
 * Renders the text of a select-all toggle inside a row, offering deselect-all once every loaded
 * file is already in the view model's selection.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.eldeza.app.ui.viewmodel.QuarkCloudUiState
import com.eldeza.app.ui.viewmodel.QuarkCloudViewModel

internal class SelectAllTextLabel(
    private val viewModel: QuarkCloudViewModel,
    private val s: QuarkCloudUiState,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The cast requires s to be Loaded; equal counts, such as 3 selected of 3 files, show the
        // deselect-all label, and any other count shows select-all.
        Text(if (viewModel.selected.size == (s as QuarkCloudUiState.Loaded).files.size) "取消全选" else "全选")
    }
}

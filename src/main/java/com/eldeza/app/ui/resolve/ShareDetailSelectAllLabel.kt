/*
 * Renders a row label offering select-all or deselect-all, depending on selection count.
 */
package com.eldeza.app.ui.resolve

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.viewmodel.ResolveViewModel

@Composable
internal fun RowScope.ShareDetailSelectAllLabel(viewModel: ResolveViewModel, files: List<ShareFile>) {
    // Only sizes are compared: zero files with zero selected shows the deselect-all text.
    Text(if (viewModel.selected.size == files.size) "取消全选" else "全选")
}

/*
 * Wraps a view model and one folder as a no-argument callback. Each call forwards that same folder
 * to openMoveFolder.
 */
package com.eldeza.app.ui.screens

import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.viewmodel.QuarkCloudViewModel

/** 批量移动：点击文件夹 → openMoveFolder。 */
internal class BatchMoveStepOpenFolder(
    private val viewModel: QuarkCloudViewModel,
    private val dir: ShareFile,
) : (() -> Unit) {
    override fun invoke() {
        viewModel.openMoveFolder(dir)
    }
}

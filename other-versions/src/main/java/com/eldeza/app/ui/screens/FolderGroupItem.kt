/*
 * Renders one folder's group of download tasks by passing the folder name, its tasks and the
 * current stats map to FolderDownloadGroup, together with four callbacks. Unlike the per-row
 * content, these callbacks receive the task id or task as an argument. One cached set therefore
 * serves every task in the group, and it is rebuilt only when the view model instance changes.
 * Pause, resume and redownload go to the view model. Delete only stores the chosen task in the
 * shared pendingDelete state.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.eldeza.app.data.db.DownloadTaskEntity
import com.eldeza.app.data.download.DownloadStats
import com.eldeza.app.ui.viewmodel.DownloadViewModel

internal class FolderGroupItem(private val folder: String, private val groupTasks: List<DownloadTaskEntity>, private val viewModel: DownloadViewModel, private val stats: State<Map<Long, DownloadStats>>, private val pendingDelete: MutableState<DownloadTaskEntity?>) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(lazyItemScope: LazyItemScope, composer: Composer, i: Int) {
        sourceInformation(composer, "C174@8007L23,175@8075L24,176@8144L22,177@8215L28,170@7796L477:DownloadScreen.kt#fnyeyd")
        // Skips only when the flags masked with 0x11 equal 16 (bit 16 set, bit 1 clear) and the
        // composer is skipping. For example, i = 17 always composes.
        if ((i and 0x11) == 16 && composer.skipping)
            composer.skipToGroupEnd()
        else {
            if (isTraceInProgress())
                traceEventStart(1813107378, i, -1, "com.eldeza.app.ui.screens.DownloadScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (DownloadScreen.kt:170)")
            // Reading stats.value during composition ties this group's recomposition to changes in
            // the stats map.
            val map = stats.value
            val downloadViewModel = viewModel
            composer.startReplaceGroup(-1524281794)
            sourceInformation(composer, "CC(remember):DownloadScreen.kt#9igjgp")
            // Only the view model is compared. The lambda gets the id from its argument, so
            // changes to the group's tasks need no rebuild.
            val changedInstance = composer.changedInstance(downloadViewModel)
            var rememberedValue = composer.rememberedValue()
            if (changedInstance || rememberedValue == Composer.Empty) {
                rememberedValue = { id: Long -> downloadViewModel.pause(id) }
                composer.updateRememberedValue(rememberedValue)
            }
            val function1 = rememberedValue as (Long) -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1524279617)
            sourceInformation(composer, "CC(remember):DownloadScreen.kt#9igjgp")
            val changedInstance2 = composer.changedInstance(downloadViewModel)
            var rememberedValue2 = composer.rememberedValue()
            if (changedInstance2 || rememberedValue2 == Composer.Empty) {
                rememberedValue2 = { id: Long -> downloadViewModel.resume(id) }
                composer.updateRememberedValue(rememberedValue2)
            }
            val function2 = rememberedValue2 as (Long) -> Unit
            composer.endReplaceGroup()

            val mutableState = pendingDelete
            composer.startReplaceGroup(-1524277411)
            sourceInformation(composer, "CC(remember):DownloadScreen.kt#9igjgp")
            var rememberedValue3 = composer.rememberedValue()
            // No key is compared, so this lambda is created once and keeps the pendingDelete
            // captured at first composition.
            if (rememberedValue3 == Composer.Empty) {
                rememberedValue3 = { task: DownloadTaskEntity -> mutableState.value = task }
                composer.updateRememberedValue(rememberedValue3)
            }
            val function3 = rememberedValue3 as (DownloadTaskEntity) -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1524275133)
            sourceInformation(composer, "CC(remember):DownloadScreen.kt#9igjgp")
            val changedInstance3 = composer.changedInstance(downloadViewModel)
            var rememberedValue22 = composer.rememberedValue()
            if (changedInstance3 || rememberedValue22 == Composer.Empty) {
                // The whole task is passed on, not just its id, matching the view model's
                // redownload signature.
                rememberedValue22 = { task: DownloadTaskEntity -> downloadViewModel.redownload(task) }
                composer.updateRememberedValue(rememberedValue22)
            }
            val function4 = rememberedValue22 as (DownloadTaskEntity) -> Unit
            composer.endReplaceGroup()
            FolderDownloadGroup(folder, groupTasks, map, function1, function2, function3, function4, composer, 196608)
            if (isTraceInProgress())
                traceEventEnd()
        }
    }
}

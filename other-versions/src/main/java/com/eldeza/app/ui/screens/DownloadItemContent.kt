/*
 * Renders one row of a lazy list of download tasks: it takes the task at the given index, looks up
 * its live stats, and hands both to DownloadTaskCard along with four click actions. The actions
 * are PauseTaskAction, ResumeTaskAction, DeleteTaskAction and RedownloadTaskAction objects that
 * each capture this row's task. They are cached in the composition, so recomposing with the same
 * task and view model passes the same instances. Pause, resume and redownload call the view model.
 * Delete only writes the task into the shared pendingDelete state.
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

class DownloadItemContent(private val items: List<DownloadTaskEntity>, private val viewModel: DownloadViewModel, private val stats: State<Map<Long, DownloadStats>>, private val pendingDelete: MutableState<DownloadTaskEntity?>) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(lazyItemScope: LazyItemScope, i: Int, composer: Composer, i2: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var i3: Int
        // Record which parameters changed since the last composition.
        if ((i2 and 6) == 0)
            i3 = i2 or if (composer.changed(lazyItemScope)) 4 else 2
        else
            i3 = i2
        if ((i2 and 48) == 0)
            i3 = i3 or if (composer.changed(i)) 32 else 16
        // The body runs unless the masked flags equal 146. That needs bits 2 and 16 (neither
        // argument changed), bit 128 from the caller, and bit 1 clear. For example, with i2 = 0
        // and both arguments new, i3 = 4 or 32 = 36, and 36 and 147 is 0, so the row is drawn.
        if (composer.shouldExecute((i3 and 147) != 146, i3 and 1)) {
            if (isTraceInProgress())
                traceEventStart(802480018, i3, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")

            // i must be below items.size, or this lookup throws.
            val task = items[i]
            composer.startReplaceGroup(-1041601890)
            sourceInformation(composer, "C*161@7358L28,162@7427L29,163@7497L24,164@7566L30,158@7209L413:DownloadScreen.kt#fnyeyd")
            // Null when stats has no entry for this task's id. Reading stats.value here makes the
            // row recompose whenever the map changes.
            val taskStats = stats.value[task.id]
            composer.startReplaceGroup(-2111805660)
            sourceInformation(composer, "CC(remember):DownloadScreen.kt#9igjgp")
            // The action is rebuilt when either the view model instance or the task differs from
            // the last composition; otherwise the remembered object is reused.
            val changedInstance = composer.changedInstance(viewModel) or composer.changed(task)
            var rememberedValue = composer.rememberedValue()
            if (changedInstance || rememberedValue == Composer.Empty) {
                rememberedValue = PauseTaskAction(viewModel, task)
                composer.updateRememberedValue(rememberedValue)
            }
            val function03 = rememberedValue as Function0<Unit>
            composer.endReplaceGroup()

            composer.startReplaceGroup(-2111803451)
            sourceInformation(composer, "CC(remember):DownloadScreen.kt#9igjgp")
            val changedInstance2 = composer.changedInstance(viewModel) or composer.changed(task)
            var rememberedValue2 = composer.rememberedValue()
            if (changedInstance2 || rememberedValue2 == Composer.Empty) {
                rememberedValue2 = ResumeTaskAction(viewModel, task)
                composer.updateRememberedValue(rememberedValue2)
            }
            val function04 = rememberedValue2 as Function0<Unit>
            composer.endReplaceGroup()
            val mutableState = pendingDelete
            composer.startReplaceGroup(-2111801216)
            sourceInformation(composer, "CC(remember):DownloadScreen.kt#9igjgp")
            // Only task is compared, since this action does not touch the view model.
            val changed = composer.changed(task)
            var rememberedValue3 = composer.rememberedValue()
            if (changed || rememberedValue3 == Composer.Empty) {
                rememberedValue3 = DeleteTaskAction(task, mutableState)
                composer.updateRememberedValue(rememberedValue3)
            }
            val function05 = rememberedValue3 as Function0<Unit>
            composer.endReplaceGroup()

            composer.startReplaceGroup(-2111799002)
            sourceInformation(composer, "CC(remember):DownloadScreen.kt#9igjgp")
            val changedInstance3 = composer.changedInstance(viewModel) or composer.changed(task)
            var rememberedValue4 = composer.rememberedValue()
            if (changedInstance3 || rememberedValue4 == Composer.Empty) {
                rememberedValue4 = RedownloadTaskAction(viewModel, task)
                composer.updateRememberedValue(rememberedValue4)
            }
            val function06 = rememberedValue4 as Function0<Unit>
            composer.endReplaceGroup()

            // The four remember groups above must keep their order and keys across compositions,
            // because the composer matches cached values by their position within the group.
            DownloadTaskCard(task, taskStats, function03, function04, function05, function06, composer, 0)
            composer.endReplaceGroup()

            if (isTraceInProgress())
                traceEventEnd()
        } else
            composer.skipToGroupEnd()
    }
}

/*
 * Renders one folder row of a lazy list used for batch moving. It takes the item at the given
 * index and reuses or builds a click callback that sends that folder to the view model's
 * openMoveFolder. It then draws the row with ShareFileRow. The changed flags decide whether the
 * body runs or the composer skips the whole group. Each start group call is paired with an end
 * call in nesting order, so adding an early return would unbalance the composer.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.eldeza.app.data.network.model.ShareFile
import com.eldeza.app.ui.resolve.ShareFileRow
import com.eldeza.app.ui.viewmodel.QuarkCloudViewModel

/** 批量移动的文件夹列表项：渲染 ShareFileRow，点击进入该文件夹。 */
class BatchMoveStepItemContent(
    private val items: List<ShareFile>,
    private val viewModel: QuarkCloudViewModel,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Bits 0x6 hold the scope's change state. When the caller leaves them zero, the composer
        // compares scope itself and records 0x4 for changed or 0x2 for same.
        if ((changed and 0x6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // The body runs unless the masked bits equal 0x92. Example: changed 0 with scope and index
        // unchanged gives dirty 0x12. Masked, that is still 0x12, so the body runs. Only a caller
        // that passes 0x80 in changed can reach the skip branch.
        if (composer.shouldExecute((dirty and 0x93) != 0x92, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // index must lie within items, or this lookup throws.
            val f = items[index]
            composer.startReplaceGroup(634475877)
            sourceInformation(composer, "C*1022@35500L33,1022@35465L69:CloudFileSheets.kt#fnyeyd")
            composer.startReplaceGroup(-1780647270)
            sourceInformation(composer, "CC(remember):CloudFileSheets.kt#9igjgp")
            // A plain or, not ||, makes both comparisons run every time, so the composer always
            // records both states.
            val invalid = composer.changedInstance(viewModel) or composer.changed(f)
            var remembered = composer.rememberedValue()
            // Composer.Empty means no callback has been stored in this slot yet, as on the first
            // composition.
            if (invalid || remembered == Composer.Empty) {
                val value = BatchMoveStepOpenFolder(viewModel, f)
                composer.updateRememberedValue(value)
                remembered = value
            }
            val onClick = remembered as () -> Unit
            composer.endReplaceGroup()
            ShareFileRow(f, onClick, null, null, null, false, false, null, composer, 0, 0xfc)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing relevant changed, so the row drawn last time is kept.
            composer.skipToGroupEnd()
        }
    }
}

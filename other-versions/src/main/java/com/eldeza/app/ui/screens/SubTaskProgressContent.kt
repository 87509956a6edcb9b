/*
 * Draws a thin linear progress bar for one sub-task at a fixed fraction, colored by the task's
 * status. The fraction is wrapped in a cached lambda that is rebuilt only when the value changes,
 * and that lambda serves as the indicator's progress provider.
 */
package com.eldeza.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.eldeza.app.data.db.DownloadTaskEntity

internal class SubTaskProgressContent(private val fraction: Float, private val task: DownloadTaskEntity) : Function3<AnimatedVisibilityScope, Composer, Int, Unit> {
    /**
     * Unlike the list-item content, this never checks i for skipping and runs in full on every
     * call.
     */
    override fun invoke(animatedVisibilityScope: AnimatedVisibilityScope, composer: Composer, i: Int) {
        sourceInformation(composer, "C674@28227L12,685@28757L11,673@28171L639:DownloadScreen.kt#fnyeyd")
        if (isTraceInProgress())
            traceEventStart(-1694333628, i, -1, "com.eldeza.app.ui.screens.DownloadSubTaskRow.<anonymous>.<anonymous>.<anonymous> (DownloadScreen.kt:673)")

        val float = fraction
        composer.startReplaceGroup(1392817215)
        sourceInformation(composer, "CC(remember):DownloadScreen.kt#9igjgp")
        val changed = composer.changed(float)
        var rememberedValue = composer.rememberedValue()
        // With fraction 0.5 the lambda returns 0.5. A new value such as 0.75 fails the changed
        // check and creates a new lambda.
        if (changed || rememberedValue == Composer.Empty) {
            rememberedValue = { float }
            composer.updateRememberedValue(rememberedValue)
        }
        val progress = rememberedValue as () -> Float
        composer.endReplaceGroup()

        // Padding comes before height, so the element is 6 + 3 = 9 dp tall with the 3 dp bar at
        // its bottom, and the clip applies only to the bar.
        val modifier = Modifier.fillMaxWidth().padding(top = 6.dp).height(3.dp).clip(RoundedCornerShape(1.5f))
        val color: Color
        // Status 4 gets the error color and every other status gets the primary color. Each branch
        // has its own group key, so their composition slots stay apart.
        if (task.status == 4) {
            composer.startReplaceGroup(227975264)
            sourceInformation(composer, "681@28582L11")
            color = MaterialTheme.colorScheme.error
            composer.endReplaceGroup()
        } else {
            composer.startReplaceGroup(228059646)
            sourceInformation(composer, "683@28667L11")
            color = MaterialTheme.colorScheme.primary
            composer.endReplaceGroup()
        }

        LinearProgressIndicator(
            progress = progress,
            modifier = modifier,
            color = color,
            trackColor = MaterialTheme.colorScheme.surfaceContainerHighest
        )
        if (isTraceInProgress())
            traceEventEnd()
    }
}

/*
 * Renders a collapsible settings section for picking the launcher icon variant. It works from two
 * caller-owned MutableState values and a switch callback. Tapping the header flips iconExpanded,
 * which rotates the arrow and swaps a collapsed one-line label of the current variant for the full
 * list of variants. Picking a list row calls switchAppIcon with the option id and then writes that
 * id into appIconVariant, so the label and the checkmark both recompose from that one value. The
 * ids 0 to 5 have to match between the label mapping and the list options.
 */
package com.eldeza.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.eldeza.app.R

/**
 * Keeps the caller's MutableState objects themselves, so every toggle and selection written here
 * is seen by any other reader of the same state objects.
 */
internal class ThemeScreenIconContent(
    private val iconExpanded: MutableState<Boolean>,
    private val appIconVariant: MutableState<Int>,
    private val switchAppIcon: (Int) -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        Column {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clickable { iconExpanded.value = !iconExpanded.value }
                        .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Outlined.StarOutline,
                    null,
                    tint = MaterialTheme.colorScheme.primary,
                )
                Spacer(Modifier.width(16.dp))
                // weight(1f) gives the title column all the width left over, which keeps the arrow
                // icon at the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "桌面图标",
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                    )
                    // The current-variant label shows only while collapsed and fades and shrinks
                    // toward the top over 200 ms.
                    AnimatedVisibility(
                        visible = !iconExpanded.value,
                        enter = fadeIn(tween(200), initialAlpha = 0f) + expandVertically(tween(200), Alignment.Top),
                        exit = fadeOut(tween(200), targetAlpha = 0f) + shrinkVertically(tween(200), Alignment.Top),
                    ) {
                        IconVariantContent(appIconVariant)
                    }
                }
                // Rotation animates between 0 and 180 degrees over 200 ms, so the ExpandMore arrow
                // points up while expanded.
                val iconRotation by animateFloatAsState(
                    targetValue = if (iconExpanded.value) 180f else 0f,
                    animationSpec = tween(200),
                    label = "iconArrow",
                )
                Icon(
                    imageVector = Icons.Filled.ExpandMore,
                    contentDescription = null,
                    modifier = Modifier.rotate(iconRotation),
                )
            }

            // The list enters over 200 ms but exits over 150 ms, so on collapse it is gone before
            // the 200 ms label animation ends.
            AnimatedVisibility(
                visible = iconExpanded.value,
                enter = fadeIn(tween(200), initialAlpha = 0f) + expandVertically(tween(200), Alignment.Top),
                exit = fadeOut(tween(150), targetAlpha = 0f) + shrinkVertically(tween(150), Alignment.Top),
            ) {
                Column { IconVariantList(switchAppIcon, appIconVariant) }
            }
        }
    }
}

@Composable
private fun IconVariantContent(appIconVariant: MutableState<Int>) {
    // Any value outside 0..5 falls back to the id-0 title, so an out-of-range variant still gets a
    // label, though no list row will show a checkmark for it.
    val iconName =
        when (appIconVariant.value) {
            0 -> "经典小云"
            1 -> "小云"
            2 -> "纯Q弹"
            3 -> "彩云"
            4 -> "小云透明"
            5 -> "Q弹透明"
            else -> "经典小云"
        }
    Text(
        text = iconName,
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.primary,
    )
}

@Composable
private fun IconVariantList(
    switchAppIcon: (Int) -> Unit,
    appIconVariant: MutableState<Int>,
) {
    // logoScale defaults to 1, so only option 1 enlarges the overlaid logo, to 24 dp × 1.7 = 40.8
    // dp, slightly larger than the 40 dp box.
    data class IconOption(val id: Int, val title: String, val rootDrawable: Int, val logoScale: Float = 1f)

    // The list is rebuilt on each recomposition, and its order sets the display order.
    val iconOptions =
        listOf(
            IconOption(0, "经典小云", R.drawable.ic_cloud_bg),
            IconOption(1, "小云", R.drawable.ic_cloud_launcher, 1.7f),
            IconOption(2, "纯Q弹", R.drawable.wave_bg),
            IconOption(3, "彩云", R.drawable.cloud),
            IconOption(4, "小云透明", R.drawable.ic_cloud_logo_trans),
            IconOption(5, "Q弹透明", R.drawable.wave),
        )

    iconOptions.forEach { option ->
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable {
                        // The callback runs before the state write. If it throws, appIconVariant
                        // keeps its old value and the checkmark does not move.
                        switchAppIcon(option.id)
                        appIconVariant.value = option.id
                    }
                    .padding(start = 48.dp, end = 16.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SingleIcon(option.rootDrawable, option.logoScale)
            Spacer(Modifier.width(12.dp))
            Text(
                text = option.title,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f),
            )
            // Only the row whose id equals the stored variant gets the checkmark.
            if (appIconVariant.value == option.id) {
                Icon(
                    imageVector = Icons.Default.Done,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}

@Composable
private fun SingleIcon(rootDrawable: Int, logoScale: Float) {
    // The variant's background drawable fills the 40 dp box, and the shared logo is drawn on top
    // of it, centred.
    Box(
        modifier = Modifier.size(40.dp),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(rootDrawable),
            contentDescription = null,
            modifier = Modifier.fillMaxSize()
        )
        Image(
            painter = painterResource(R.drawable.my_logo),
            contentDescription = null,
            modifier = Modifier.size(24.dp * logoScale)
        )
    }
}

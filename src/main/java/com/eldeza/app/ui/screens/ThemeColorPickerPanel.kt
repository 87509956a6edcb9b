/*
 * Shows a titled horizontal row of preset theme colors, followed by one trailing item, and marks a
 * swatch as selected when it matches the current theme. The selection test combines the color mode
 * passed in with ThemeController's seed color, and each swatch's click handler is a
 * ColorSelectAction built from the context and that swatch's color.
 */
package com.eldeza.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.eldeza.app.ui.theme.ThemeController

internal class ThemeColorPickerPanel(
    private val effectiveColorMode: Int,
    private val context: Context,
    private val showColorPicker: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: androidx.compose.animation.AnimatedVisibilityScope) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = "主题颜色",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelSmall
            )
            LazyRow(
                contentPadding = PaddingValues(top = 10.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The name and color are read from presetColors by index rather than from the item
                // argument, which gives the same entry.
                itemsIndexed(presetColors) { index, _ ->
                    val (name, colorLong) = presetColors[index]
                    // Mode 1 marks the default color as selected, mode 2 the current seed color.
                    val selected = (effectiveColorMode == 1 && colorLong == ThemeController.DEFAULT_SEED) ||
                        (effectiveColorMode == 2 && ThemeController.seedColor == colorLong)
                    ColorSelectionItem(
                        argb = colorLong,
                        label = name,
                        selected = selected,
                        onClick = remember(context, colorLong) { ColorSelectAction(context, colorLong) }
                    )
                }
                // This item is added after every preset, so it always sits at the end of the row.
                item { ColorPickerMoreItem(effectiveColorMode, context, showColorPicker) }
            }
        }
    }
}

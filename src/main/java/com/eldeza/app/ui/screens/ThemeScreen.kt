/*
 * Builds the theme settings screen, whose chips, swatches and dialog write straight into
 * ThemeController's Compose state and persist it with save, so AppTheme recomposes the app at
 * once. The colour-mode row decides whether the seed-colour panel is shown. ColorPickerMoreItem
 * sets showColorPicker, and the custom colour dialog at the end of ThemeScreen reads it. The
 * dialog's confirm button goes through ColorSelectAction, which writes colour mode and seed
 * together before saving.
 */
package com.eldeza.app.ui.screens

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.eldeza.app.ui.theme.ThemeController

/** Named seed colours; the first is the default theme colour. */
val presetColors = listOf("默认蓝" to 0xFF415F91, "青绿" to 0xFF00897B, "橙" to 0xFFF57C00, "玫红" to 0xFFD81B60, "紫" to 0xFF6750A4, "墨绿" to 0xFF2E7D32)

/** Picks a preset: the default colour means colour mode 1, any other a custom seed (mode 2). */
class ColorSelectAction(private val context: Context, private val argb: Long) : () -> Unit {
    // Example: 0xFF415F91 equals DEFAULT_SEED and gives mode 1, so picking it returns to the
    // default theme. 0xFF00897B gives mode 2 with that seed. The seed is stored in both cases, and
    // save persists every theme field at once.
    override fun invoke() {
        ThemeController.colorMode = if (argb == ThemeController.DEFAULT_SEED) 1 else 2
        ThemeController.seedColor = argb
        ThemeController.save(context)
    }
}

/**
 * A 40 dp circle of the colour with its label under it. When selected it gets a 3 dp ring in
 * onSurface; otherwise the border has zero width and is transparent.
 */
@Composable
fun ColorSelectionItem(argb: Long, label: String, selected: Boolean, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.clickable(onClick = onClick)) {
        Box(Modifier.size(40.dp).background(Color(argb), CircleShape)
            .border(if (selected) 3.dp else 0.dp, if (selected) MaterialTheme.colorScheme.onSurface else Color.Transparent, CircleShape))
        Text(label, style = MaterialTheme.typography.labelSmall)
    }
}

/** The last entry of the colour row: opens the custom colour picker. */
@Composable
fun ColorPickerMoreItem(effectiveColorMode: Int, context: Context, showColorPicker: MutableState<Boolean>) {
    // The swatch counts as custom only in mode 2 with a seed that matches no preset. For example,
    // seed 0xFF00897B in mode 2 is a preset, so this item stays in the surface-variant colour with
    // just the plus icon.
    val custom = effectiveColorMode == 2 && presetColors.none { it.second == ThemeController.seedColor }
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.clickable { showColorPicker.value = true }) {
        Box(Modifier.size(40.dp).background(if (custom) Color(ThemeController.seedColor) else MaterialTheme.colorScheme.surfaceVariant, CircleShape),
            contentAlignment = Alignment.Center) { Icon(Icons.Filled.Add, null) }
        Text("更多", style = MaterialTheme.typography.labelSmall)
    }
}

/** Colour mode, seed colour, dark mode and the launcher icon; each choice applies at once and is kept. */
@Composable
fun ThemeScreen(onBack: () -> Unit) {
    // System back does the same as the toolbar arrow.
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    // Set to true by ColorPickerMoreItem and read by the custom colour dialog below.
    val showColorPicker = remember { mutableStateOf(false) }
    val iconExpanded = remember { mutableStateOf(false) }
    // Local copy of the icon choice, taken once from ThemeController when the screen first
    // composes.
    val appIconVariant = remember { mutableStateOf(ThemeController.appIconVariant) }
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
                Text("主题", style = MaterialTheme.typography.titleLarge)
            }
            Text("颜色模式", style = MaterialTheme.typography.titleMedium)
            Row {
                // The chip index is the stored colorMode (0 dynamic, 1 default, 2 custom).
                // Selection is shown from effectiveColorMode, so below Android 12 tapping the
                // dynamic chip stores 0 while the default chip stays highlighted. Choosing custom
                // keeps whatever seed is already stored.
                listOf("动态取色", "默认", "自定义").forEachIndexed { mode, label ->
                    FilterChip(ThemeController.effectiveColorMode == mode, { ThemeController.colorMode = mode; ThemeController.save(context) }, { Text(label) },
                        Modifier.padding(end = 8.dp))
                }
            }
            // Seed colours matter only outside dynamic mode, so the panel slides away when the
            // effective mode is 0.
            AnimatedVisibility(visible = ThemeController.effectiveColorMode != 0) {
                ThemeColorPickerPanel(ThemeController.effectiveColorMode, context, showColorPicker)(this)
            }
            Text("深色模式", style = MaterialTheme.typography.titleMedium)
            Row {
                // The index matches darkMode as AppTheme reads it: 0 follows the system, 1 light,
                // 2 dark.
                listOf("跟随系统", "浅色", "深色").forEachIndexed { mode, label ->
                    FilterChip(ThemeController.darkMode == mode, { ThemeController.darkMode = mode; ThemeController.save(context) }, { Text(label) },
                        Modifier.padding(end = 8.dp))
                }
            }
            // The chosen icon variant goes to switchAppIcon, which saves it and toggles the
            // launcher aliases.
            with(ThemeScreenIconContent(iconExpanded, appIconVariant) { ThemeController.switchAppIcon(context, it) }) { Content() }
        }
    }
    if (showColorPicker.value) {
        val seed = Color(ThemeController.seedColor)
        // remember sits inside this branch, so closing the dialog drops the slider values and the
        // next opening starts again from the stored seed. Channels are floats from 0 to 1, the
        // Slider's default range.
        val rgb = remember { listOf(mutableFloatStateOf(seed.red), mutableFloatStateOf(seed.green), mutableFloatStateOf(seed.blue)) }
        // On confirm, toArgb gives a signed Int, and an opaque colour is negative, so toLong alone
        // would sign-extend it (0xFF415F91 would become 0xFFFFFFFFFF415F91). The 0xFFFFFFFF mask
        // restores the unsigned form used by the presets and DEFAULT_SEED, so picking exactly the
        // default colour still lands in mode 1.
        AlertDialog(
            onDismissRequest = { showColorPicker.value = false },
            title = { Text("自定义颜色") },
            text = {
                Column {
                    Box(Modifier.size(48.dp).background(Color(rgb[0].floatValue, rgb[1].floatValue, rgb[2].floatValue), CircleShape))
                    // Each slider edits one channel; the preview circle above recomposes from the
                    // same states.
                    rgb.forEach { c -> Slider(c.floatValue, { c.floatValue = it }) }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    ColorSelectAction(context, Color(rgb[0].floatValue, rgb[1].floatValue, rgb[2].floatValue).toArgb().toLong() and 0xFFFFFFFF)()
                    showColorPicker.value = false
                }) { Text("应用") }
            },
            dismissButton = { TextButton(onClick = { showColorPicker.value = false }) { Text("取消") } },
        )
    }
}

/*
 * Holds the theme choices as Compose state, keeps them in shared preferences, and turns them into
 * the MaterialTheme colour scheme. Until load runs, the initial values of the fields apply.
 * Setters in the theme screen are followed by save, which writes all four fields at once. AppTheme
 * reads this state during composition, so any change recomposes everything under it.
 */
package com.eldeza.app.ui.theme

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext

/**
 * The theme choices, kept in preferences. colorMode: 0 dynamic (Android 12+), 1 default, 2 the
 * custom seed colour. darkMode: 0 follows the system, 1 light, 2 dark.
 */
object ThemeController {
    const val DEFAULT_SEED = 0xFF415F91
    /**
     * Snapshot state, so composables that read these fields recompose when they change; the
     * initial values match the defaults in load.
     */
    var colorMode by mutableIntStateOf(1)
    var seedColor by mutableLongStateOf(DEFAULT_SEED)
    var darkMode by mutableIntStateOf(0)
    var appIconVariant by mutableIntStateOf(0)

    private fun prefs(context: Context) = context.getSharedPreferences("yunx_prefs", Context.MODE_PRIVATE)

    fun load(context: Context) = prefs(context).run {
        colorMode = getInt("color_mode", 1)
        seedColor = getLong("seed_color", DEFAULT_SEED)
        darkMode = getInt("dark_mode", 0)
        appIconVariant = getInt("app_icon", 0)
    }

    /**
     * apply writes in the background, so a change is visible in memory at once and on disk shortly
     * after.
     */
    fun save(context: Context) = prefs(context).edit().putInt("color_mode", colorMode).putLong("seed_color", seedColor)
        .putInt("dark_mode", darkMode).putInt("app_icon", appIconVariant).apply()

    /** Dynamic colour falls back to the default below Android 12. */
    val effectiveColorMode get() = if (colorMode == 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) 1 else colorMode

    /** Enables the launcher alias of the chosen icon variant and disables the others. */
    fun switchAppIcon(context: Context, variant: Int) {
        appIconVariant = variant
        save(context)
        // variant must be 0 to 5 for one alias to stay enabled. DONT_KILL_APP keeps the process
        // running while the launcher entry changes.
        for (i in 0 until 6) context.packageManager.setComponentEnabledSetting(
            ComponentName(context, "com.eldeza.app.IconAlias$i"),
            if (i == variant) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP,
        )
    }
}

@Composable
fun AppTheme(content: @Composable () -> Unit) {
    // For example, darkMode 0 on a device in dark theme gives a dark scheme; 1 forces light
    // whatever the system uses.
    val dark = when (ThemeController.darkMode) { 1 -> false; 2 -> true; else -> isSystemInDarkTheme() }
    val context = LocalContext.current
    // The custom seed counts only in mode 2. Mode 1 and the fallback from dynamic on older Android
    // both use DEFAULT_SEED.
    val seed = Color(if (ThemeController.effectiveColorMode == 2) ThemeController.seedColor else ThemeController.DEFAULT_SEED)
    val scheme = when {
        // The SDK check repeats the one in effectiveColorMode, since dynamic schemes need Android
        // 12.
        ThemeController.effectiveColorMode == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (dark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        // In dark mode primary is the seed moved 40% toward white and secondaryContainer 60%
        // toward black. Light mode uses the seed itself as primary, a container 80% toward white,
        // and text on it darkened 60%. Colours not named keep the Material defaults.
        dark -> darkColorScheme(primary = lerp(seed, Color.White, 0.4f), secondaryContainer = lerp(seed, Color.Black, 0.6f), onSecondaryContainer = Color.White)
        else -> lightColorScheme(primary = seed, secondaryContainer = lerp(seed, Color.White, 0.8f), onSecondaryContainer = lerp(seed, Color.Black, 0.6f))
    }
    MaterialTheme(colorScheme = scheme, content = content)
}

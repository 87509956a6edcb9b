package com.eldeza.app.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import com.eldeza.app.R

/** The four tabs, in the order the bars show them. */
enum class MainTab(val icon: ImageVector, val labelRes: Int) {
    Resolve(Icons.Filled.Link, R.string.tab_resolve),
    Cloud(Icons.Filled.Cloud, R.string.tab_cloud),
    Download(Icons.Filled.Download, R.string.tab_download),
    Settings(Icons.Filled.Settings, R.string.tab_settings);

    val title: String
        @Composable get() = stringResource(labelRes)
}

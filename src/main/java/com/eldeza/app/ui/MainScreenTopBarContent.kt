/*
 * Draws the main screen's large collapsing top app bar, tied to the given scroll behavior. The
 * title is whatever TopBarTitle(currentTab) returns, called inside the title slot. A round
 * bookmark button appears only on the Resolve tab and opens bookmarks by setting showBookmarks.
 */
package com.eldeza.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BookmarkAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LargeTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.eldeza.app.ui.navigation.MainTab

@Composable
internal fun MainScreenTopBarContent(
    scrollBehavior: TopAppBarScrollBehavior,
    currentTab: MutableState<MainTab>,
    showBookmarks: MutableState<Boolean>
) {
    // Both container colors are surface, so the bar keeps one color while collapsing.
    LargeTopAppBar(
        title = {
            TopBarTitle(currentTab)()
        },
        actions = {
            if (currentTab.value == MainTab.Resolve) {
                // Only sets the flag to true; nothing in this function clears it.
                IconButton(onClick = { showBookmarks.value = true }) {
                    // The circular secondaryContainer surface gives the icon a filled round
                    // background inside the button.
                    Surface(
                        shape = CircleShape,
                        color = MaterialTheme.colorScheme.secondaryContainer
                    ) {
                        // At 20dp the icon is smaller than the usual 24dp icon size, leaving a
                        // ring of the circle around it.
                        Icon(
                            Icons.Outlined.BookmarkAdd,
                            contentDescription = "x",
                            modifier = Modifier.size(20.dp),
                            tint = MaterialTheme.colorScheme.onSecondaryContainer
                        )
                    }
                }
            }
        },
        colors = TopAppBarDefaults.largeTopAppBarColors(
            containerColor = MaterialTheme.colorScheme.surface,
            scrolledContainerColor = MaterialTheme.colorScheme.surface
        ),
        scrollBehavior = scrollBehavior
    )
}

/*
 * Lazy-list item that shows the EmptyBookmark placeholder. Its add click sets the shared
 * showAddDialog flag to true, like BookmarkAddAction does.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Suppress("unused")
internal class EmptyBookmarkItem(
    private val showAddDialog: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        EmptyBookmark(onAddClick = { showAddDialog.value = true })
    }
}

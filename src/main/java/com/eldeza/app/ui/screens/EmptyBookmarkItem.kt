package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Suppress("unused")
private class EmptyBookmarkItem(
    private val showAddDialog: MutableState<Boolean>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun LazyItemScope.invoke() {
        // Has the same effect as the add button: sets showAddDialog to true.
        EmptyBookmark(onAddClick = { showAddDialog.value = true })
    }
}

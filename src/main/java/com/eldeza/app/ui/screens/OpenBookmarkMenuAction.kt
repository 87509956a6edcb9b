/*
 * Click handler that marks its bookmark as the menu target by storing it in the shared
 * menuBookmark state.
 */
package com.eldeza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.eldeza.app.data.db.BookmarkEntity

@Suppress("unused")
internal class OpenBookmarkMenuAction(
    private val bookmark: BookmarkEntity,
    private val menuBookmark: MutableState<BookmarkEntity?>,
) : () -> Unit {
    override fun invoke() {
        menuBookmark.value = bookmark
    }
}

/*
 * Draws one lazy-list row. The entry at the given index is cast to BookmarkEntity and passed to
 * BookmarkRow. A click resolves the bookmark's link and password, and a long click stores the
 * bookmark as the menu target.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.eldeza.app.data.db.BookmarkEntity

@Suppress("unused")
internal class BookmarkItemContent(
    private val items: List<Any?>,
    private val onResolve: (link: String, pwd: String) -> Unit,
    private val menuBookmark: MutableState<BookmarkEntity?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Fails if the entry is null, is not a BookmarkEntity, or if the index is out of range.
        val bookmark = items[index] as BookmarkEntity
        // remember rebuilds an action only when its keys change. The long-click action is keyed on
        // bookmark alone, so it keeps the menuBookmark it first captured.
        BookmarkRow(
            bookmark = bookmark,
            onClick = remember(onResolve, bookmark) { ResolveBookmarkAction(onResolve, bookmark) },
            onLongClick = remember(bookmark) { OpenBookmarkMenuAction(bookmark, menuBookmark) },
        )
    }
}

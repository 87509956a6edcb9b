/*
 * Click handler that passes its bookmark's link and then its pwd to the onResolve callback.
 */
package com.eldeza.app.ui.screens

import com.eldeza.app.data.db.BookmarkEntity

@Suppress("unused")
internal class ResolveBookmarkAction(
    private val onResolve: (link: String, pwd: String) -> Unit,
    private val bookmark: BookmarkEntity,
) : () -> Unit {
    override fun invoke() {
        onResolve(bookmark.link, bookmark.pwd)
    }
}

/*
 * Maps a list index to its item, then applies contentType to that item.
 */
package com.eldeza.app.ui.screens

class ItemContentTypeAdapter<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

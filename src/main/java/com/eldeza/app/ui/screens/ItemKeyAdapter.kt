/*
 * Fetches the item at index, which may be null, and returns its key.
 */
package com.eldeza.app.ui.screens

class ItemKeyAdapter<T>(private val key: (T?) -> Any?, private val items: List<T?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}

/*
 * Turns a per-item contentType function into an index-based one by applying it to items[index].
 */
package com.eldeza.app.ui.screens

@Suppress("unused")
private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

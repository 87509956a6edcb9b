/*
 * Maps an index to a key by applying key to items[index]. Out-of-range indexes throw.
 */
package com.eldeza.app.ui.screens

@Suppress("unused")
private class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}

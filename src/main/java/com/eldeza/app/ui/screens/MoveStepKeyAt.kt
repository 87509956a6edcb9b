package com.eldeza.app.ui.screens

/**
 * Maps an index to the key of the item at that position. Indexes outside items throw.
 */
class MoveStepKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}

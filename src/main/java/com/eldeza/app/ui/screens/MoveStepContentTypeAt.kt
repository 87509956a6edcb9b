package com.eldeza.app.ui.screens

/**
 * Maps an index to the content type of the item at that position in items.
 */
class MoveStepContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
